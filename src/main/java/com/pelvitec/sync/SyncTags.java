/*
 * An empty package-private class; it declares no fields or methods.
 */
package com.pelvitec.sync;

class SyncTags
{
}
