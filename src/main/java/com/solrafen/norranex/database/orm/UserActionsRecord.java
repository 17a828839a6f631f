/*
 * Maps rows of the userActions table through ORMLite, holding an action string that callers read
 * and set through its accessors.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userActions")
public class UserActionsRecord {

  /**
   * ORMLite assigns this key on insert, and no accessor exposes it.
   */
  @DatabaseField(generatedId = true, columnName = "id")
  private int id;

  @DatabaseField(columnName = "userAction")
  private String userAction;

  public String getUserAction() {
    return userAction;
  }

  public void setUserAction(String userAction) {
    this.userAction = userAction;
  }
}
