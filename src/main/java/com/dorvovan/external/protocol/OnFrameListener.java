package com.dorvovan.external.protocol;

public interface OnFrameListener {
}
