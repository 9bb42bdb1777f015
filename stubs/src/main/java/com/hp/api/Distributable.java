// Stand-in for the controller's API library (com.hp.api.Distributable): marks a type whose objects
// may be copied to the other nodes of a team.
package com.hp.api;

public interface Distributable {
}
