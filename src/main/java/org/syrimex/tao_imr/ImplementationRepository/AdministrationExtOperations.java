/*
 * Declares three extra administration operations that an implementation must provide on top of the
 * inherited ones, each able to signal NotFound or CannotComplete.
 */
package org.syrimex.tao_imr.ImplementationRepository;

// Interface with additional management capabilities
public interface AdministrationExtOperations  extends AdministrationOperations
{

  void kill_server (String server, short signal) throws NotFound, CannotComplete;

  void force_remove_server (String server, short patience) throws NotFound, CannotComplete;

  void link_servers (String master_name, String[] linked_servers) throws NotFound, CannotComplete;
} // interface AdministrationExtOperations
