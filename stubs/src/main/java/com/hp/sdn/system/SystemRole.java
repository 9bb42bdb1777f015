// Stand-in for the controller's system model (com.hp.sdn.system.SystemRole): the role of a
// controller node in its team.
package com.hp.sdn.system;

public enum SystemRole {
    LEADER, MEMBER
}
