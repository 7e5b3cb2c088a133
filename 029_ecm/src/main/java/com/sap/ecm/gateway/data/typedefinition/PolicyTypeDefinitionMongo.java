/*
 * Policy variant of the type definition; it compares only the shared fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import org.apache.chemistry.opencmis.commons.definitions.PolicyTypeDefinition;

public class PolicyTypeDefinitionMongo extends AbstractTypeDefinitionMongo implements  PolicyTypeDefinition
{

  private static final long serialVersionUID = 1L;
  
  /**
   * Property values are not copied here, because copyProperties is fixed to false.
   */
  public PolicyTypeDefinitionMongo(final PolicyTypeDefinition typeDef, final boolean includePropertyDefinitions)
  {
    super(typeDef, includePropertyDefinitions, false);
  }

  public PolicyTypeDefinitionMongo()
  {
  }
  
  @Override
  public boolean sameTypeAs(final AbstractTypeDefinitionMongo otherType)
  {
    if (!sameAbstractType(otherType))
    {
      return false;
    }

    return true;
  }
}
