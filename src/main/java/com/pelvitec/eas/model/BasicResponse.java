/*
 * Marks a status response that adds nothing to StatusResponse.
 */
package com.pelvitec.eas.model;

public class BasicResponse extends StatusResponse {

}
