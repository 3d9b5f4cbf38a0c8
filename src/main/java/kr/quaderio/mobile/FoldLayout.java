/*
 * Picks one pane below 600 width; otherwise splits, with a workspace of 42% of the width clamped
 * to 280–340, so 800 gives 336.
 */
package kr.quaderio.mobile;

final class FoldLayout {
    final boolean split;
    final int workspace;

    private FoldLayout(boolean split, int workspace) {
        this.split = split;
        this.workspace = workspace;
    }

    static FoldLayout forWidth(int width) {
        if (width < 600) return new FoldLayout(false, width);
        int pane = Math.max(280, Math.min(340, Math.round(width * 0.42f)));
        return new FoldLayout(true, pane);
    }
}
