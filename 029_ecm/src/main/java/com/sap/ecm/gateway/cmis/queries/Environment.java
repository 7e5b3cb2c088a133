package com.sap.ecm.gateway.cmis.queries;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.server.support.TypeManager;

/**
 * Gives access to the type definitions of the repository, e.g. which properties exist and which property query names are
 * known.
 */
public class Environment {

  private TypeManager typeManager;

  /**
   * @return an instance of this class
   */
  public static Environment getInstance(TypeManager typeManager) {
    // Each call creates a new instance; nothing is cached or shared between callers.
    return new Environment(typeManager);
  }

  private Environment(TypeManager typeManager) {
    this.typeManager = typeManager;
  }

  public TypeManager getTypeManager() {
    return this.typeManager;
  }

  /**
   * @return type definition for the given type query name
   */
  public TypeDefinition getTypeByQueryName(String typeQueryName) {
    return this.getTypeManager().getTypeByQueryName(typeQueryName);
  }

  /**
   * @return the property id for the given property query name
   */
  public String getPropertyIdForQueryName(String queryName) {

    String result = null;

    // Searches every top-level type in list order and returns the first non-null match, so a query
    // name shared by several types resolves to the first type listed; returns null if no type
    // knows it or the list is empty.
    for (TypeDefinitionContainer typeDefinitionContainer : this.typeManager.getTypeDefinitionList()) {
      result = this.getTypeManager().getPropertyIdForQueryName(typeDefinitionContainer.getTypeDefinition(), queryName);
      if (result != null) {
        break;
      }
    }
    return result;
  }

  /**
   * @return the property definition for the given property id
   */
  public PropertyDefinition<?> getPropertyDefinition(String propertyId) {

    PropertyDefinition<?> result = null;

    // Looks only at each container's own type definition, first match wins; yields null when no
    // listed type defines the id.
    for (TypeDefinitionContainer typeDefinitionContainer : this.getTypeManager().getTypeDefinitionList()) {
      result = typeDefinitionContainer.getTypeDefinition().getPropertyDefinitions().get(propertyId);
      if (result != null) {
        break;
      }
    }
    return result;
  }

}
