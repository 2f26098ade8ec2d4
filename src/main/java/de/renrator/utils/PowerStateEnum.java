/*
 * Four power states; declaration order fixes each constant's ordinal.
 */
package de.renrator.utils;

public enum PowerStateEnum
{
	SUSPEND,
	SLEEP,
	IDLE,
	UNKNOWN;
}
