package com.sap.ecm.gateway.commons.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;

/**
 * The Path class represents content based String paths.
 * 
 * <p/>
 * <ul>
 * <li><p><code>/</code> is always the path separator, no matter 
 * which OS is used.</p></li>
 * <li><p>Allows for relative paths as well as absolute paths.</p></li>
 * </ul>
 */
public final class Path implements Comparable<Object>, Serializable  {

	/**
	 * Fixed so that serialized paths stay readable across builds; changing it breaks
	 * deserialization of stored instances.
	 */
	private static final long serialVersionUID = 2001565919272853558L;

	/**
	 * The file separator constant is <code>/</code>.
	 */
	public static final char PATH_SEPARATOR = '/';

	/**
	 * Double separator, which is not allowed within a path
	 */
	private static final String WRONG_SEPARATOR = "//";
	
	/**
	 * Path('')
	 */
	private static Path emptyPath = getPath("");

	/**
	 * Path('/')
	 */
	private static Path rootPath = getPath(new String(new char[]{PATH_SEPARATOR}));

	/**
	 * The path as String.
	 */
	private final String path;

	/**
	 * Length of the path
	 */
	private final int pathlen;

	/* Derived from the path in the constructor */
	private final boolean endsWithSlash;
	/**
	 * Both flags are fixed at construction, so a path's kind never changes after it is built.
	 */
	private final boolean isAbsolute;

	/* Internal cached values */
	private int hashCode;
	/**
	 * Lazily filled caches; they are not synchronized, so two threads may each compute and store
	 * an equal value.
	 */
	private Path root;
	private Path name;
	private Path parent;	

	/**
	 * Convenience method to get a path out of an uri String. The String path 
	 * should adhere to the CMIS specs for paths.
	 */
	public static Path getPath(String uri) {
	    // A null uri yields the shared empty path instead of failing.
	    if (uri != null) {
	        Path newPath = new Path(uri);
	        return newPath;
	    }

		// emptyPath is initialized before rootPath, so both exist before any caller runs.
		return emptyPath;
	}

	/**
	 * Convenience method that checks if a segment contains invalid Characters.
	 */
	public static void checkSegment(String segment) {
		 
		// A null segment passes unchecked; only '/' and '\\' are rejected, and the first one found
		// decides the message.
		if (segment != null) {
			for( int i = 0; i < segment.length(); i++ ) 
			{
				char nextChar = segment.charAt(i);
				
				if ( nextChar == '/' ) {
					throw new CmisNameConstraintViolationException("Path segment contains the character / at position " + i + ", which is forbidden: " + segment);
				}
				if ( nextChar == '\\' ) {
					throw new CmisNameConstraintViolationException("Path segment contains the character \\ at position " + i + ", which is forbidden: " + segment);
				}
			}
		}
	}
	
	private Path(String uri) {
	    // Any double separator rejects the whole string, e.g. "a//b", so no path ever holds an
	    // empty inner segment.
	    if(uri.indexOf(Path.WRONG_SEPARATOR) > -1) {
	        throw new CmisInvalidArgumentException("No valid path specified: " + uri);
	    }
	    
	    path = uri;		

		pathlen = path.length();
		// The empty path is neither absolute nor slash-terminated; "/" is both.
		if (pathlen > 0) {
			endsWithSlash = path.charAt(pathlen - 1) == PATH_SEPARATOR;
			isAbsolute = path.charAt(0) == PATH_SEPARATOR;
		}
		else {
			endsWithSlash = false;
			isAbsolute = false;
		}
	}

	/**
	 * Returns the path String of this path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the root component of this path.
	 */
	public Path root() {
		if (root != null)
			return root;
		if (pathlen == 0)
			return this;
		
        String tmpPath = path;
        
        // For "/a/b/" this cuts two characters, giving "/a/", not one; the search below starts at
        // index 1 either way.
        if (endsWithSlash && pathlen > 1) {
           tmpPath = tmpPath.substring(0, pathlen - 2);
        }
		
        //skip to the second position as the first position can be the root
		//symbol '/'        
        int pos = tmpPath.indexOf(PATH_SEPARATOR, 1);
		// "/a/b" gives "/a", "/a" gives "/", "a/b" gives "a", and "a" gives the empty path.
		if (isAbsolute)
			root = pos != -1 ? getPath(tmpPath.substring(0, pos)) : rootPath;
		else
			root = pos != -1 ? getPath(tmpPath.substring(0, pos)) : emptyPath;
		
		return root;		
	}

	/**
	 * Returns the name component of this path. The complement of this is the
	 * path without the name, which is returned by {@link #removeName()} or {@link #parent()}.
	 * This path is separated from the <code>parent</code> by a single '/'.
	 * A trailing '/' is not part of the returned name.
	 */
	public Path name() {
	    if (name != null) {
            return name;
        }
        if (pathlen == 0) {
            return this;
        }

        // For "/a/b/" the search starts before the trailing slash, so the name is "b", not empty.
        if(endsWithSlash) { //special handling in case the path ends with a slash

            // For "/" this searches from index -1, finds nothing, and substring(0, 0) makes the
            // name empty.
            int pos = path.lastIndexOf(PATH_SEPARATOR, pathlen -2);

            name = getPath(path.substring(pos + 1, pathlen -1));

        }
        else {
            int pos = path.lastIndexOf(PATH_SEPARATOR);
            // A path with no separator is its own name.
            name = pos != -1 ? getPath(path.substring(pos + 1)) : this;
        }

        return name;
	}

	/**
	 * Returns the parent of the name component. The parent component is separated from the <code>name</code>
	 * by a single '/'.
	 * <p/>
	 * This method returns a Path object representing the parent of the named component. If the
	 * component is empty, then an empty Path is returned. If the name is absolute, and
	 * consists of only one component, then the root path is returned. Otherwise the parent component of the 
	 * non-empty Path is returned as a Path object.
	 */
	public Path parent() {
		// Shares the cache in removeName, so parent() and removeName() return the same instance.
		return removeName();
	}
	
	/**
	 * Get the file extension of the path
	 * 
	 * @return     String   The file extension of the path 
	 */
	public String extension(){
        String ext = "";
        
        if (pathlen == 0) {
            return ext;
        }
		
        Path n = name();
        // Only the name is searched, so a dot in a folder name, as in "/x.y/z", gives no
        // extension.
        int pos = n.path.lastIndexOf('.');
        
        //first test if there is '.' at all
        if(pos != -1) {
            //might be a '.' in the file name, but check if there is something
            //behind the '.', otherwise there is no extension
            if(pos < (n.pathlen - 1)) {
                // "file." has no extension; "a.tar.gz" gives "gz".
                ext = n.path.substring(pos + 1);
            }
        }
        
        return ext;
	}

	/**
	 * Removes name and parent.<br/> 
	 * See also {@link #name()}.
	 */
	public Path removeName() {
		if (parent != null) 
			return parent;
		// Cached after the first call; Path is otherwise immutable, so the cache never goes stale.
		parent = removeNameInternal();			
		return parent;
	}
	
	/**
	 * Internal Implementation of removeName
	 */
	public Path removeNameInternal() {

		if (pathlen == 0) {
			return this;
		}

		int pos;
		// A trailing slash is skipped, so "/a/b/" has parent "/a".
		if (endsWithSlash) {
			pos = path.lastIndexOf(PATH_SEPARATOR, pathlen - 2);
		} else {
			pos = path.lastIndexOf(PATH_SEPARATOR);
		}
		
		// pos 0 means the only separator is the leading one, so "/a" has parent "/"; no separator
		// means a relative single name with an empty parent.
		switch (pos) {
			case -1:
				return emptyPath;
			case 0:
				return rootPath;
			default:
				return getPath(path.substring(0, pos));
		}
	}
	
	/**
	 * Removes possible extension.
     *
     *<p>Some examples:</p>
     *
     *<pre>
     * /dev/doc/pdf/myfile.pdf -> /dev/doc/pdf/myfile  
     * /dev/doc/pdf/myfile -> /dev/doc/pdf/myfile
     * /dev/doc/pdfmyfile. -> /dev/doc/pdfmyfile
     * /this/is/a/test-file.with.second_ending.txt -> /this/is/a/test-file.with.second_ending
     *</pre>	 
	 */
	public Path removeExtension() {
		// A slash-terminated path names a folder and is returned unchanged.
		if (pathlen == 0 || endsWithSlash) {
			return this;
		}
		
        int spos = path.lastIndexOf(PATH_SEPARATOR);
		
		int pos = path.lastIndexOf('.');
		// A dot is only an extension if it comes after the last separator, so "/a.b/c" is
		// unchanged.
		if (pos > -1 && pos > spos) 
			return getPath(path.substring(0, pos));
		return this;
	}
	
	/**
	 * Returns this path without the trailing slash (if it had one).
	 */
	public Path removeTrailingSlash() {
		// "/" turns into the empty path here.
		return endsWithSlash ? getPath(path.substring(0, pathlen - 1)) : this;
	}
	
	/**
	 * @return True if this path is absolute, false otherwise.
	 */
    public boolean isAbsolute() {
        return isAbsolute;
    }

    /**
     * Returns true if this path represents the root ("/")
     *
     */
    public boolean isRoot() {

        // Only "/" qualifies, since the constructor rejects "//".
        if (pathlen == 1 && isAbsolute) {
            return true;
        }

        return false;
    }
    
    /**
	 * Tests if the provided <code>child</code> is a sub-path of this path. Example:
	 * </p>
	 * The path <code>/this/is/the/first/path</code> is a sub-path of <code>/this/is</code>.
	 * 
	 * @param child
	 * The path that we want to check.
	 * @return {@code true} if the <code>child</code> is a sub-path of this 
	 * object or {@code false} if the the <code>child</code> is not a sub-path.
	 */
	public boolean isAncestorOf(Path child){
	    if(child == null){
	        throw new IllegalArgumentException("Empty path not allowed");
	    }
	    
	    //Some simple cases we can handle without cycling through the components
	    if(pathlen >= child.pathlen || isAbsolute != child.isAbsolute) {
	        return false;
	    }
	    
	    if(child.path.startsWith(path)==false) {
	        return false;
	    }
	    
	    //Additional check that the path ends with a separator if to be precise
	    if(endsWithSlash==false) {
	        // Without this, "/ab" would count as inside "/a"; the character right after the prefix
	        // must be a separator.
	        return child.path.charAt(pathlen) == '/';
	    }
	    else {
	        return true;
	    }
	}
	

	public boolean isAncestorOfOrSelf(Path child){
		if(child == null){
			throw new IllegalArgumentException("Empty path not allowed");
		}
		// Uses the slash-tolerant equality, so "/a/" is ancestor-or-self of "/a".
		if(this.equals(child)){
			return true;
		} 
		return isAncestorOf(child);
	}
	
	/**
	 * Tests if this path ends with the specified <code>otherPath</code>.
	 * 
	 * @param otherPath
	 * The path that we want to check.
	 * @return {@code true} if this path ends with the specified suffix or {@code false}
	 * if the specified suffix is not found.
	 */
	public boolean endsWith(Path otherPath) {
		if (otherPath == null){
			throw new IllegalArgumentException("Empty path not allowed");
		}
		// Trailing slashes are dropped on both sides before the plain suffix test, so "/xab" ends
		// with "ab" too.
		final String thisPath = (endsWithSlash) ? path.substring(0, path.length() - 1) : path;
		final String otherPathString = (otherPath.endsWithSlash) ? otherPath.path.substring(0, otherPath.path.length() - 1) : otherPath.path;
		return thisPath.endsWith(otherPathString);
	}
	
	/**
	 * @return True if this path ends with '/', and should therefore refer to a folder.
	 */		
	public boolean endsWithSlash() {
		return endsWithSlash;
	}

	/**
	 * Adds an element to the current path, separated by a '/'. Only adds the extra 
	 * sub-path if the <code>uri</code> element is not empty. If the current path is empty,
	 * returns a path of <code>uri</code>.
	 */	
	public Path add(String uri) {		
	    if (pathlen == 0) {
		    return getPath(uri);
        }

	    // A null uri throws here unless this path is empty.
	    int ulen = uri.length();
		if (ulen == 0) {
            return this;
        }

		StringBuilder sb = new StringBuilder(pathlen + ulen + 1);
		sb.append(path);

		// "/a/" plus "/b" gives "/a/b"; "/a" plus "b" gives "/a/b".
		if (endsWithSlash) {
           //remove one of multiple /
           if (uri.charAt(0) == PATH_SEPARATOR) {
			   sb.setLength(pathlen - 1);				
		   }
        }
		else if (ulen == 0 || uri.charAt(0) != PATH_SEPARATOR) {
			sb.append(PATH_SEPARATOR);
		}		
		sb.append(uri);
		// The joined string is checked again, so an input holding "//" still throws.
		return getPath(sb.toString());
	}

	/**
	 * Adds an element to the current path, separated by a '/'. Only adds the extra 
	 * sub-path if <code>uri</code> is not empty. If the current path is empty,
	 * returns <code>uri</code>.
	 */	
	public Path add(Path uri) {		
	    if (pathlen == 0) {
            // The given instance is returned itself, not a copy.
            return uri;
        }

        if (uri.pathlen == 0) {
            return this;
        }

		StringBuilder sb = new StringBuilder(pathlen + uri.pathlen + 1);
		sb.append(path);

		if (endsWithSlash) {
            //remove one of multiple /
            if (uri.isAbsolute) {
                sb.setLength(pathlen - 1);                
            }
        }
        else if (uri.isAbsolute == false) {
			sb.append('/');
		}		
		sb.append(uri.path);
		return getPath(sb.toString());
	}	

	/**
	 * Splits this path into name elements. A leading '/' of an absolute path
	 * does not produce an element.
	 */
	public List<String> split() {
		if (pathlen == 0) {
            return new ArrayList<String>();
        }
		return splitString(path, pathlen, PATH_SEPARATOR);
	}

	/**
	 * Just returns the path as a string.
	 */
	@Override
	public String toString() {
		return path;
	}

	/**
	 * Compares two paths, for equality.
	 */
	public boolean equals(Path other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Sound only because hashCode ignores a trailing slash, so "/a" and "/a/" hash the same.
		if (this.hashCode() != other.hashCode()) {
            return false;
        }

		if (this.pathlen == other.pathlen) {
            return path.equals(other.path);
        }

		// treat paths ending with / to be the same as paths without an ending /
		if (endsWithSlash) {
			// Only lengths that differ by exactly one trailing slash can be equal: "/a/" equals
			// "/a".
			if (other.endsWithSlash || this.pathlen != other.pathlen + 1) {
                return false;
            }
			return path.startsWith(other.path);
		}
		else { // !endsWithSlash
			if (other.endsWithSlash == false || other.pathlen != this.pathlen + 1) {
                return false;
            }
			return other.path.startsWith(this.path);
		}
	}	
	
	public boolean equals(String other)
	{
	    if (other != null) {
	        try {
	            // Strings holding "//" throw in getPath and compare as unequal instead of failing.
	            return equals(getPath(other));
	        }
	        catch (RuntimeException exc) {
	            // e.g. the String is not a valid path
	            return false;
	        }
	    }
	    else {
            return false;
        }
	}

	/**
	 * Compares two paths, for equality.
	 */
	@Override
	public boolean equals(Object other) {
	    // Only Path arguments are compared here; a String goes to the other overload only when its
	    // static type is String.
	    if (this == other) {
            return true;
        }

		if (other instanceof Path) return equals((Path) other);
		return false;
	}

	@Override
    public int hashCode() {
		if (hashCode == 0) {
            // "/" keeps its own hash so it does not collide with the empty path; a zero hash is
            // recomputed on every call.
            hashCode = pathlen > 1 && endsWithSlash ? path.substring(0, pathlen - 1).hashCode() : path.hashCode(); 
        }
		return hashCode;		
	}

	/**
	 * Returns the length of the path String.
	 */
	public int length() {
		return pathlen;
	}
	
	/**
	 * Returns the first segment of the path
	 *
	 */
	public String getFirstSegment() {
	    //The path could look like /aa/bb/cc
	    //We try to get aa
	    
	    
	    if(path != null) {

            int start = 0;

	        //The first character could be a '/' if this is an absolute path
	        if(isAbsolute) {
	            //So the first character is / and should be omitted
	            start++;
	        }

            // "/" and the empty path both give "".
            if(pathlen >  start) {
                int end = path.indexOf('/',start);

                // For relative "a/b", end is 1 and gives "a"; end cannot be 0 as a leading '/' is
                // skipped for absolute paths.
                if(end > 0) {
                    return path.substring(start,end);
                }
                else if (start < pathlen) {
                    return path.substring(start);
                }
            }
	    }
	    
	    return "";
	}

	/**
	 * Implementation of Comparable. Compares this path with a Path or a String by
	 * string comparison. If the lengths differ, trailing slashes are ignored.
	 */
	@Override
	public int compareTo(Object o) {
	    String uri = this.path;
		
		String s2 = null;
		
		if (o instanceof String) { 
			s2 = (String)o; 
		}
		else if(o instanceof Path)
        {
            s2 = ((Path)o).path;
        }
		else 
			if (o == null) {
                throw new IllegalArgumentException("Parameter o is null");
            }
			else { 
                throw new IllegalArgumentException("Path cannot be compared to " + o.getClass().getName()); 
            }    		    		
		
		// check if lengths are unequal
		int o_len = s2.length();
		// Trailing slashes are dropped only when lengths differ and both exceed one character, so
		// "/a/" and "/a" compare as 0, but "/" and "" do not.
		if (this.pathlen != o_len && (this.pathlen > 1 &&  o_len > 1))
		{
		    if (endsWithSlash) {
                uri = uri.substring(0, this.pathlen -1);
            }
		    if (s2.charAt(o_len - 1) == '/') {
                s2 = s2.substring(0, o_len -1);
            }
		}
		
		return uri.compareTo(s2);
	}

	/**
	 * Split a string into components delimited by some char.
	 */
	private static List<String> splitString(String str, int len, int delim) 
	{		
		// A trailing delimiter adds no empty last element: "/a/b/" gives [a, b].
		if (len == 0) {
            return new ArrayList<String>();
        }
		
		List<String> names = new ArrayList<String>(10);
		
		 // Skip a leading delimiter
		int i = str.charAt(0) == delim ? 1 : 0; 
		int last = i;
		
		// Collect elements
		for (; i < len; i++) 
		{
			if (str.charAt(i) == delim) 
			{
				names.add(str.substring(last, i));
				last = i + 1;
			}
		}
		
		// Last one
		if (last < i) {
            names.add(str.substring(last));
        }
		
		return names;
	}
}
