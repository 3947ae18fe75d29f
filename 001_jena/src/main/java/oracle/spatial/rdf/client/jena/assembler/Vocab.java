/*
 * Builds Jena resources and properties by joining namespace and local name with no separator, so
 * the namespace must end with its own '#' or '/'; type and resource give the same result.
 */
package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

	public class Vocab {
		  public static Resource type(String uri, String localName) { return ResourceFactory.createResource(uri+localName); }
		  public static Resource resource(String uri, String localName) { return ResourceFactory.createResource(uri+localName); }
		  public static Property property(String uri, String localName) { return ResourceFactory.createProperty(uri+localName); }
    }
