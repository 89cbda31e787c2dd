/*
 * Another text retrieval request type that adds no members to ITextGetRequest.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

public interface IXPathTextGetRequest extends ITextGetRequest {
}
