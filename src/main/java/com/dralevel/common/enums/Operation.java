/*
 * Comparison operators for filters: equal, greater, less, and the two inclusive forms.
 */
package com.dralevel.common.enums;

public enum Operation {
    EQ, GT, LT, GTE, LTE
}
