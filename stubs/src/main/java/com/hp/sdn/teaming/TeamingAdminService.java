// Stand-in for the controller's teaming (controller cluster) administration service. The
// application only holds a reference to it; this controller is never teamed.
package com.hp.sdn.teaming;

public class TeamingAdminService {
}
