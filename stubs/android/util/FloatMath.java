// Stand-in for android.util.FloatMath, which the Android SDK this app compiles against (API 35)
// no longer has: only the member that CompassView calls, computed through java.lang.Math.
package android.util;

public final class FloatMath {
	private FloatMath() {
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}
}
