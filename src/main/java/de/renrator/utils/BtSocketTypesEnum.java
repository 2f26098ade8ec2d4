package de.renrator.utils;

/**
 * How the Bluetooth RFCOMM socket is created.
 */
public enum BtSocketTypesEnum
{
	/** Alternates between the insecure API socket and the insecure reflected socket over the retries. */
	AUTO,
	/** createRfcommSocketToServiceRecord */
	APIsec,
	/** createInsecureRfcommSocketToServiceRecord */
	APIinsec,
	/** createRfcommSocket(1) through reflection */
	ReflSec,
	/** createInsecureRfcommSocket(1) through reflection */
	ReflInsec;
}
