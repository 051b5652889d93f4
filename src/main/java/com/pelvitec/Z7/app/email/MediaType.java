/*
 * Four media categories; OTHER is declared first, so its ordinal is 0.
 */
package com.pelvitec.Z7.app.email;

enum MediaType {OTHER, IMAGE, AUDIO, VIDEO}
