package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.api.user.UserManagementService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * REST resource of this node's users, through which the other cluster nodes copy user changes here:
 * GET lists them as {"users": [...]}, POST creates one (the JSON's "role" gives its role), PUT changes
 * one and DELETE removes one. Each changes this node only.
 */
@Component
@Service(UserResource.class)
@Path("networkprotector/v1.1/user")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserResource {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private volatile UserManagementService users;

    @GET
    public String list() throws Exception {
        return "{\"users\":" + users.listUsers() + "}";
    }

    @POST
    public Response add(String userInfo) throws Exception {
        ObjectNode user = (ObjectNode) MAPPER.readTree(userInfo);
        String role = user.path("role").asText();
        user.remove("role");
        return Response.status(Status.CREATED).entity(users.addUser(user.toString(), role)).build();
    }

    @PUT
    @Path("{id}")
    public Response patch(@PathParam("id") String id, String userInfo) throws Exception {
        return Response.status(Status.ACCEPTED).entity(users.patchUser(id, userInfo)).build();
    }

    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") String id) throws Exception {
        String error = users.deleteUser(id);
        return error.isEmpty() ? Response.noContent().build()
                : Response.status(Status.INTERNAL_SERVER_ERROR).entity(error).build();
    }
}
