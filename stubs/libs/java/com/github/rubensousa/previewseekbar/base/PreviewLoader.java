// Stand-in for previewseekbar 1.x PreviewLoader: loads the preview for a scrub position.
package com.github.rubensousa.previewseekbar.base;

public interface PreviewLoader {
    void loadPreview(long currentPosition, long max);
}
