/*
 * Cruise modes; OnlineService sends ordinal plus one, so Full is 1.
 */
package x1.Studio.Core;

public enum CruiseControlType
{
	Full, Horizontally, Vertically
}
