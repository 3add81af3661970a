package com.bumptech.glide;


public final class BillingUtil {
}
