package com.google.android.gms.internal.base;

/** The token that the executor factory is made with. */
final class zam {
}
