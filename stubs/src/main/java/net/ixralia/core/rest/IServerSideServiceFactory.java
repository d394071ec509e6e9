// Stand-in for the platform's service factory: a plug-in contributes one to extension point
// net.ixralia.core.rest.apifactory (element factory, attribute class) to serve an API interface.
package net.ixralia.core.rest;

public interface IServerSideServiceFactory<T> {

	/** The API interface, whose @Path and HTTP method annotations give its routes. */
	Class<T> factoryClass();

	/** The service for one call; params are the path parameters of the API's root @Path, in order. */
	T instance(BmContext context, String... params);
}
