/*
 * Power-of-two flags, so bitwise OR combines them without overlap.
 */
package device;

public interface FeatureFlags {
	int FLAG_1 = 1;
	int FLAG_2 = 2;
	int FLAG_4 = 4;
	int FLAG_8 = 8;
}
