package com.welnevia.listener;

/**
 * The SDK's result listener: the same contract as {@link com.selteto.common.WelneViaListener}, under the name
 * the com.welnevia code uses.
 */
public interface WelneViaListener<T> extends com.selteto.common.WelneViaListener<T> {
}
