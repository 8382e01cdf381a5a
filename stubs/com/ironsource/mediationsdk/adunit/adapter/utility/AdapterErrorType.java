// Stand-in for ironSource mediation's AdapterErrorType: the kind of a failed load.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    ADAPTER_ERROR_TYPE_INTERNAL
}
