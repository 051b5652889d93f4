package com.pelvitec.Z7.provider;

/**
 * Exposes the Email field names for the attachments provider.
 */
public interface AttachmentColumns extends BaseEmailColumns {
   // Intentionally empty
}
