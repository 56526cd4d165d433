/*
 * Models a dependency between two items identified by int ids, where source depends on target
 * through one of four link types. Equality and hashing use only source and target, so two
 * dependencies between the same pair that differ in type or label are equal and collapse into one
 * entry in a hash set.
 */
package com.talvenor.time4work.model;

public final class Dependency {
    
    public int source;
    public int target;
	public String label;
	/**
	 * Objects from the no-argument constructor get finish-to-start unless type is assigned.
	 */
	public int type = Types.FINISH_TO_START;
    
    public Dependency() {
    }

    public Dependency(int target, int type) {
        // Source starts at 0 and is left for the caller to set.
        this.source = 0;
        this.target = target;
		this.type = type;
    }
	
	public final static class Types {
		public final static int FINISH_TO_START  = 1;
		public final static int START_TO_START   = 2;
		public final static int FINISH_TO_FINISH = 3;
		public final static int START_TO_FINISH  = 4;
	}
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof Dependency))
            return false;
        Dependency another = (Dependency)obj;
        return another.source == this.source && another.target == this.target;
    }
    
    @Override
    public final int hashCode() {
        // The sum is symmetric, so (1,2) and (2,1) both hash to 159 without being equal; this is
        // still consistent with equals. Large ids overflow silently.
        return 53 * (this.source + this.target); // constant is the prime number
    }
    
    @Override
    public final String toString() {
        String typestr;
        switch (type) {
            case Types.FINISH_TO_START:  typestr = "FS"; break;
            case Types.START_TO_START:   typestr = "SS"; break;
            case Types.FINISH_TO_FINISH: typestr = "FF"; break;
            case Types.START_TO_FINISH:  typestr = "SF"; break;
            default: typestr = "?"; break;
        }
        // For example, source 5, target 3 and type 2 give "5 depends on 3 SS"; an unknown type
        // prints "?".
        return source + " depends on " + target + " " + typestr;
    }
    
}
