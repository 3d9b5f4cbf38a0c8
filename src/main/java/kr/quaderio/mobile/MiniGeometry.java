/*
 * Holds the fixed virtual page size in pixels and the uniform fit-inside scale, floored at 0.001
 * so it never reaches zero.
 */
package kr.quaderio.mobile;

final class MiniGeometry {
    static final int WIDTH = 980;
    static final int HEIGHT = 1600;

    static float scale(int pixelWidth, int pixelHeight) {
        return Math.max(0.001f, Math.min(pixelWidth / (float) WIDTH, pixelHeight / (float) HEIGHT));
    }
}
