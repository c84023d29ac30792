/*
 * A label paired with a value, both held as text.
 */
package com.wellaren.data;

public final class StatisticItem {
    public String label;
    public String value;
}
