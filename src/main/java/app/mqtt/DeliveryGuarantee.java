/*
 * Lists four delivery guarantee levels, including UNKNOWN, and exposes them in declaration order
 * as a Kotlin EnumEntries list built once from values().
 */
package app.mqtt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Message delivery guarantees.
 */
public enum DeliveryGuarantee {
  AT_MOST_ONCE,
  AT_LEAST_ONCE,
  EXACTLY_ONCE,
  UNKNOWN;

  private static final EnumEntries<DeliveryGuarantee> $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<DeliveryGuarantee> getEntries() {
    return $ENTRIES;
  }
}
