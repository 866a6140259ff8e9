/*
 * Holds a byte array with a status code, offset and length.
 */
package com.lanbemex.duosim2;

public class DataBlock {
	byte[] data;
	int statusCode;
	int offset;
	int length;
}
