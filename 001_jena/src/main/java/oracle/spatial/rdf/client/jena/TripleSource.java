package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Triple;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The triples of an array, a list or an iterator, for the bulk update handler.
 * It is traversed once. An element that is not a Triple fails the caller's cast.
 */
public class TripleSource {

  private final Iterator<?> it;

  private TripleSource(Iterator<?> it) {
    this.it = it;
  }

  public static TripleSource createInstance(Triple[] triples) {
    return new TripleSource(Arrays.asList(triples).iterator());
  }

  public static TripleSource createInstance(List<?> triples) {
    return new TripleSource(triples.iterator());
  }

  public static TripleSource createInstance(Iterator<?> source) {
    return new TripleSource(source);
  }

  public boolean hasNext() {
    return it.hasNext();
  }

  public Object next() {
    return it.next();
  }
}
