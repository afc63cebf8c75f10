/*
 * Names the two axes a picture can be reversed along, vertical and horizontal; it holds no other
 * data.
 */
package x1.Studio.Core;

public enum ReversalType
{
	Vertically, Horizontally
}
