/*
 * Carries an XML call's HTTP outcome together with its parsed answer, as makeCallXML returns it.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.utility.xml.XMLResponse;

/**
 * The outcome of an XML call: the HTTP outcome and the parsed XML answer.
 */
public class ServiceXmlResponse extends ServiceResponse {

    public XMLResponse mXmlResponse;
}
