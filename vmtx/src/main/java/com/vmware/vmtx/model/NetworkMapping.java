/*
 * Holds three lookup tables for network identifiers: network ID to name, distributed port group ID
 * to switch UUID, and network ID to an OpaqueNetworkInfo pair of ID and type. Each add method
 * rejects null keys and values and overwrites any existing entry for the same key. Every stored
 * value is therefore non-null, so a null from a map lookup can only mean the key is absent. Each
 * get method turns that absence into an IllegalArgumentException instead of returning null.
 * getNetworkIdFromOpaqueNetwork performs the reverse lookup on the opaque table, matching by value
 * equality.
 */
package com.vmware.vmtx.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains a compiled set of network ID mappings.
 *
 * network_id <=> network_name
 * dvportgroup_id <=> switch_uuid
 */
public class NetworkMapping implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Map from network ID to network name.
   */
  private Map<String, String> networkIdToNameMap = new HashMap<>();
  /**
   * Map from dvpg ID to switch UUID.
   */
  private Map<String, String> dvPortgroupIdToSwitchUuidMap = new HashMap<>();
  /**
   * Map from opaque network ID to {@link OpaqueNetworkInfo} object.
   * opaque_network_id : <type, ID>
   */
  private Map<String, OpaqueNetworkInfo> opaqueNetworkIdToInfoMap = new HashMap<>();

  /**
   * A value object compared by both ID and type. Either field may be null, and Objects.equals and
   * Objects.hash handle null consistently, so two infos built from the same pair, such as
   * ("net-1", "typeA") twice, are equal and hash alike.
   */
  static public class OpaqueNetworkInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;

    public OpaqueNetworkInfo(String opaqueNetworkId, String opaqueNetworkType) {
      this.id = opaqueNetworkId;
      this.type = opaqueNetworkType;
    }

    public String getId() {
      return this.id;
    }

    public String getType() {
      return this.type;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }

      // instanceof is false for null, so equals(null) returns false.
      if (!(other instanceof OpaqueNetworkInfo)) {
        return false;
      }

      OpaqueNetworkInfo otherObj = (OpaqueNetworkInfo)other;
      return Objects.equals(id, otherObj.id)
          && Objects.equals(type, otherObj.type);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, type);
    }

    @Override
    public String toString() {
      return new StringBuilder("OpaqueNetworkInfo {")
          .append("id=").append(id)
          .append(", type=").append(type)
          .append("}")
          .toString();
    }
  }

  /*****************************************************************************
   *
   * Mutators
   *
   *****************************************************************************/

  /**
   * Add network ID - network name mapping.
   */
  public void addNetworkName(String networkId, String networkName) {
    Objects.requireNonNull(networkId, "networkId is null");
    Objects.requireNonNull(networkName, "networkName is null");

    // put replaces any name already stored for this ID, so the last call wins.
    networkIdToNameMap.put(networkId, networkName);
  }

  /**
   * Add dvpg - switch UUID mapping
   */
  public void addSwitchUuid(String dvPortgroupId, String switchUuid) {
    Objects.requireNonNull(dvPortgroupId, "dvPortgroupId is null");
    Objects.requireNonNull(switchUuid, "switchUuid is null");

    dvPortgroupIdToSwitchUuidMap.put(dvPortgroupId, switchUuid);
  }

  /**
   * Add network ID - opaque network (type, id) mapping.
   */
  public void addOpaqueNetwork(String networkId, OpaqueNetworkInfo opaqueNetwork) {
    Objects.requireNonNull(networkId, "networkId is null");
    Objects.requireNonNull(opaqueNetwork, "OpaqueNetworkInfo is null");

    opaqueNetworkIdToInfoMap.put(networkId, opaqueNetwork);
  }

  /*****************************************************************************
   *
   * Accessors
   *
   *****************************************************************************/

  public String getNetworkName(String networkId) {
    String result = networkIdToNameMap.get(networkId);

    // A null here can only mean the ID is absent, since addNetworkName refuses null values.
    if (result == null) {
      throw new IllegalArgumentException("Network name not found for network ID: " + networkId);
    }

    return result;
  }

  public String getSwitchUuid(String dvPortgroupId) {
    String result = dvPortgroupIdToSwitchUuidMap.get(dvPortgroupId);

    if (result == null) {
      throw new IllegalArgumentException(
          "Switch UUID not found for dvportgroup ID: " + dvPortgroupId);
    }

    return result;
  }

  public OpaqueNetworkInfo getOpaqueNetwork(String networkId) {
    OpaqueNetworkInfo result = opaqueNetworkIdToInfoMap.get(networkId);

    if (result == null) {
      throw new IllegalArgumentException(
          "Opaque network info not found for opaque network ID: " + networkId);
    }

    return result;
  }

  /**
   * Retrieve the network ID using the provided {@link OpaqueNetworkInfo} object.
   */
  public String getNetworkIdFromOpaqueNetwork(OpaqueNetworkInfo opaqueNetworkInfo) {
    // A linear scan by value, whose cost grows with the table size. HashMap iteration order is
    // unspecified, so if two network IDs map to equal infos, which ID is returned is not defined.
    for (Map.Entry<String, OpaqueNetworkInfo> entry : opaqueNetworkIdToInfoMap.entrySet()) {
      if (entry.getValue().equals(opaqueNetworkInfo)) {
        return entry.getKey();
      }
    }

    // Also reached for a null argument, because equals on a stored non-null value returns false
    // for null.
    throw new IllegalArgumentException("Unable to find network ID for " + opaqueNetworkInfo);
  }
}
