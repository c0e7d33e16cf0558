/*
 * Replacement for the Fast Android Networking library: request priorities. OkHttp, which does the
 * work here, has none, so the value is only kept.
 */
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
