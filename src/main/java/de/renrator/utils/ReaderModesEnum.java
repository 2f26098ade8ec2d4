package de.renrator.utils;

public enum ReaderModesEnum
{
	/** Command mode: the reader answers requests (mode byte 0x00). */
	DOC,
	/** Script mode: the reader runs its SPC script on its own. */
	SPC;
}
