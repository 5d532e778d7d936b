/*
 * Stand-in for the promotion SDK's GiftEntity (net.coocent.android.xmlparser), which is not served:
 * one promoted app of the gift box. No promotion server is reached, so none is ever made.
 */
package net.coocent.android.xmlparser;

public class GiftEntity {
}
