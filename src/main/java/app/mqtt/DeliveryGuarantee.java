package app.mqtt;

import kotlin.enums.EnumEntries;
import kotlin.reflect.n_2;

/**
 * Message delivery guarantees.
 */
public enum DeliveryGuarantee {
  AT_MOST_ONCE,
  AT_LEAST_ONCE,
  EXACTLY_ONCE,
  UNKNOWN;

  /**
   * Built once when the class loads, from values() in declaration order.
   */
  private static final EnumEntries<DeliveryGuarantee> $ENTRIES = n_2.j(values());

  public static EnumEntries<DeliveryGuarantee> getEntries() {
    return $ENTRIES;
  }
}
