/*
 * Class with no members; it declares neither fields nor methods.
 */
package com.pelvitec.Z7.app.widget;

public class WidgetPlaceholder
{
}
