package unnamed;

/**
 * Mutable vector of three int components; every method except the static dot and the length
 * queries writes its result into this object.
 */
public final class Vector3 {
	public int x;
	public int y;
	public int z;

	/**
	 * All three components start at zero, with x and y zeroed by Java's field defaults.
	 */
	public Vector3() {
		this.z = 0;
	}

	public Vector3(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void copyFrom(final Vector3 vector3) {
		this.x = vector3.x;
		this.y = vector3.y;
		this.z = vector3.z;
	}

	public final void add(final Vector3 vector3) {
		this.x += vector3.x;
		this.y += vector3.y;
		this.z += vector3.z;
	}

	public final void subtract(final Vector3 vector3) {
		this.x -= vector3.x;
		this.y -= vector3.y;
		this.z -= vector3.z;
	}

	/**
	 * Stores the first argument minus the second; each component reads only its own fields, so
	 * this may also be one of the arguments.
	 */
	public final void difference(final Vector3 vector3, final Vector3 vector4) {
		this.x = vector3.x - vector4.x;
		this.y = vector3.y - vector4.y;
		this.z = vector3.z - vector4.z;
	}

	/**
	 * Each component pair is multiplied through Engine.fixedMul and the three products summed, the
	 * same way lengthSquared combines a vector with itself.
	 */
	public static int dot(final Vector3 vector3, final Vector3 vector4) {
		return Engine.fixedMul(vector3.x, vector4.x) + Engine.fixedMul(vector3.y, vector4.y) + Engine.fixedMul(vector3.z, vector4.z);
	}

	public final int length() {
		return Engine.fixedSqrt(this.lengthSquared());
	}

	public final int lengthSquared() {
		return Engine.fixedMul(this.x, this.x) + Engine.fixedMul(this.y, this.y) + Engine.fixedMul(this.z, this.z);
	}

	/**
	 * Each component is divided by the length via Engine.fixedDiv, and the method returns that
	 * length as it was before scaling, so callers get both direction and magnitude.
	 */
	public final int normalize() {
		final int length = this.length();
		this.x = Engine.fixedDiv(this.x, length);
		this.y = Engine.fixedDiv(this.y, length);
		this.z = Engine.fixedDiv(this.z, length);
		return length;
	}

	/**
	 * x is written before the y and z lines read the arguments' x, so this must not be either
	 * argument.
	 */
	public final void cross(final Vector3 vector3, final Vector3 vector4) {
		this.x = Engine.fixedMul(vector3.y, vector4.z) - Engine.fixedMul(vector3.z, vector4.y);
		this.y = Engine.fixedMul(vector3.z, vector4.x) - Engine.fixedMul(vector3.x, vector4.z);
		this.z = Engine.fixedMul(vector3.x, vector4.y) - Engine.fixedMul(vector3.y, vector4.x);
	}
}
