package com.sap.ecm.gateway.commons.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * EcmIterators class
 * 
 */
public class EcmIterators
{
  // ---------------------------------------------------------------------------

  public abstract static class TransformedIterator<E,F> implements Iterator<F>
  {
    /**
     * Adapts each source element through transform() as it is returned; hasNext is passed straight
     * through.
     */
    private Iterator<E> sourceIterator = null;

    // -------------------------------------------------------------------------

    public TransformedIterator(Iterator<E> sourceIterator)
    {
      this.sourceIterator = sourceIterator;
    }

    // -------------------------------------------------------------------------

    public abstract F transform(E value);

    // -------------------------------------------------------------------------

    public boolean hasNext()
    {
      return sourceIterator.hasNext();
    }

    // -------------------------------------------------------------------------

    public F next()
    {
      return transform(sourceIterator.next());
    }

    // -------------------------------------------------------------------------

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    // -------------------------------------------------------------------------
  }

  // ---------------------------------------------------------------------------
  
  public abstract static class FilterIterator<E> implements Iterator<E>
  {
    private Iterator<E> iterator;
    private E nextElement;
    
    // -------------------------------------------------------------------------
    
    public FilterIterator(Iterator<E> iterator)
    {
      this.iterator = iterator;
    }
    
    // -------------------------------------------------------------------------

    public abstract boolean filter(E element);

    // -------------------------------------------------------------------------
    
    public boolean hasNext()
    {
      readNextElement();
      
      // Null doubles as "no element buffered", so a null that passes filter() ends iteration
      // early.
      if (nextElement != null)
        return true;
      return false;
    }

    // -------------------------------------------------------------------------

    public E next()
    {
      // Returns null rather than throwing NoSuchElementException when exhausted.
      readNextElement();
      
      E result = nextElement;
      nextElement = null;
      return result;
    }

    // -------------------------------------------------------------------------

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    // -------------------------------------------------------------------------
    
    private void readNextElement()
    {
      while(nextElement == null && iterator.hasNext())
      {
        E candidate = iterator.next();
        if(filter(candidate))
        {
          nextElement = candidate;
        }
      }
    }
    
    // -------------------------------------------------------------------------
  }
  
  // ---------------------------------------------------------------------------
  
  public static class NotNullFilterIterator<E> extends FilterIterator<E>
  {
    public NotNullFilterIterator(Iterator<E> iterator)
    {
      super(iterator);
    }
    
    // -------------------------------------------------------------------------

    public boolean filter(E element)
    {
      if (element != null)
        return true;
      return false;
    }    
  }
  
  // ---------------------------------------------------------------------------
  
  public static class SequenceIterator<E> implements Iterator<E>
  {
    private Iterator<? extends Iterator<E>> iteratorSequence;
    /**
     * Starts as an empty iterator so the first hasNext moves on to the sequence.
     */
    private Iterator<E> currentIterator = (new LinkedList<E>()).listIterator(); 
    
    // -------------------------------------------------------------------------

    public SequenceIterator(Iterator<E> iterator1, Iterator<E> iterator2)
    {
    	List<Iterator<E>> iteratorList = new LinkedList<Iterator<E>>();
    	iteratorList.add(iterator1);
    	iteratorList.add(iterator2);
      iteratorSequence = iteratorList.listIterator();
    }
    
    // -------------------------------------------------------------------------

    public SequenceIterator(Iterator<? extends Iterator<E>> iteratorSequence)
    {
      this.iteratorSequence = iteratorSequence;
    }
    
    // -------------------------------------------------------------------------
    
    public boolean hasNext()
    {
      nextNonEmptyIterator();
      return currentIterator.hasNext();
    }
    
    // -------------------------------------------------------------------------

    public E next()
    {
      nextNonEmptyIterator();
      return currentIterator.next();
    }
    
    // -------------------------------------------------------------------------
    
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
    // -------------------------------------------------------------------------
    
    private void nextNonEmptyIterator()
    {
      // A null iterator in the sequence is skipped; an empty one is passed over too.
      while((currentIterator == null || !currentIterator.hasNext()) && iteratorSequence.hasNext())
      {
        currentIterator = iteratorSequence.next();
      }
    }
    
    // -------------------------------------------------------------------------
  }
  
  //---------------------------------------------------------------------------
  
}
