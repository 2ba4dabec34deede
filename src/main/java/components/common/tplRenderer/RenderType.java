/*
 * Maps integer codes to render kinds.
 */
package components.common.tplRenderer;

/**
 * Define the different types of file rendering types available
 */
public enum RenderType {

	unknownRenderType(-1), csv(0), excel(1);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return this.name();
	}

	RenderType(int value) {
		this.value = value;
	}

	/**
	 * Scans every constant and returns unknownRenderType when none matches, so get(7) gives
	 * unknownRenderType.
	 */
	public static RenderType get(int value) {
		for (RenderType l : RenderType.values()) {
			if (l.value == value) {
				return l;
			}
		}
		return unknownRenderType;
	}

}
