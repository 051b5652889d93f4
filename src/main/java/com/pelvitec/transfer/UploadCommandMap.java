/*
 * A package-private class that declares no members.
 */
package com.pelvitec.transfer;

class UploadCommandMap
{
}
