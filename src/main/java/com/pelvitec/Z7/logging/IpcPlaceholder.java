/*
 * Class declaring no members at all, neither state nor behavior.
 */
package com.pelvitec.Z7.logging;

public class IpcPlaceholder
{
}
