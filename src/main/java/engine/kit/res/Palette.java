package engine.kit.res;

/**
 * A colour swap: every pixel whose RGB is from[i] becomes to[i], keeping its alpha.
 */
public final class Palette {
	private final int[] from;
	private final int[] to;

	public Palette(int[] from, int[] to) {
		this.from = from;
		this.to = to;
	}

	/** Recolours the ARGB pixels in place. */
	public final void apply(int[] argb) {
		for (int p = 0; p < argb.length; p++) {
			int rgb = argb[p] & 0xFFFFFF;
			for (int i = 0; i < this.from.length; i++) {
				if (rgb == this.from[i]) {
					argb[p] = (argb[p] & 0xFF000000) | (this.to[i] & 0xFFFFFF);
					break;
				}
			}
		}
	}
}
