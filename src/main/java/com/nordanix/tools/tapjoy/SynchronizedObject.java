package com.nordanix.tools.tapjoy;

// Lock object guarding the transaction flag in TapjoyInterface.
final class SynchronizedObject {
}
