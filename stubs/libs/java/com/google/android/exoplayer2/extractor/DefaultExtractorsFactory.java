// Stand-in for ExoPlayer 2.10's DefaultExtractorsFactory; it decodes nothing (no extractors are made).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
