package z9.drivers.zkteco.omni.om.records

/**
 * Defines a group of users that must each successfully authenticate (up to 5)
 * before the lock releases.
 */
data class MultiMCard(
  @RecordField("Index", 1) val index: Int = 0,
  @RecordField("DoorId", 2) val doorId: Int = 1,
  @RecordField("Group1", 3) val group1: Int? = null,
  @RecordField("Group2", 4) val group2: Int? = null,
  @RecordField("Group3", 5) val group3: Int? = null,
  @RecordField("Group4", 6) val group4: Int? = null,
  @RecordField("Group5", 7) val group5: Int? = null,
  @RecordField("DevID", 8) val devId: Int? = null,
) {
  /** Returns the number of non-null group slots. */
  val requiredCount: Int
    get() =
      listOfNotNull(group1, group2, group3, group4, group5).size

  /** Returns the non-null group IDs in slot order. */
  val groups: List<Int>
    get() = listOfNotNull(group1, group2, group3, group4, group5)

  companion object {
    const val MAX_GROUPS = 5

    /**
     * Creates a MultiMCard from a list of group IDs.
     *
     * @param index Multi-user authentication number
     * @param doorId Door number
     * @param groups List of group IDs (up to 5).
     *   Use null to skip group slots.
     * @param devId  Reader ID
     */
    fun fromGroups(
      index: Int,
      doorId: Int,
      groups: List<Int?>,
      devId: Int? = null,
    ): MultiMCard {
      require(groups.size <= MAX_GROUPS) {
        "Maximum $MAX_GROUPS groups supported"
      }
      return MultiMCard(
        index = index,
        doorId = doorId,
        group1 = groups.getOrNull(0),
        group2 = groups.getOrNull(1),
        group3 = groups.getOrNull(2),
        group4 = groups.getOrNull(3),
        group5 = groups.getOrNull(4),
        devId = devId,
      )
    }
  }
}
