/*
 * Hash algorithm kinds; stringValue gives the constant's name, such as "SHA256".
 */
package com.dravivo.model;

public enum HashAlgorithmType
{
	MD5,
	SHA,
	SHA256;

	public String stringValue()
	{
		return name();
	}
}
