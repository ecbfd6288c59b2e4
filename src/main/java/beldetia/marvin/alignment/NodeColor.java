/*
 * Assigns meaning to the integer type codes carried by alignment nodes: a factory picks one of
 * four colorings by scheme, and each coloring decides which codes are selected, when two codes
 * count as the same, how codes are marked into a BitSet and how they print. A shape point is
 * encoded by adding SHAPE to a code, and the colorings strip that label before comparing.
 * getWeight combines the coloring's notion of sameness with user weights registered through
 * addWeight and the policy set by setNotSpec, so weights and policy should be configured before
 * pair weights are requested.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public abstract class NodeColor implements Serializable {

   private static final long serialVersionUID = -2346193315489336449L;
   
   /**
    * User-supplied pair weights in insertion order; stays null until the first addWeight, and
    * getWeight treats null as no weights given.
    */
   private List<UserAdded> user;

   /**
    * Policy for pairs without a user weight; defaults to accepting only codes that isSameType
    * reports equal.
    */
   private AlignmentProperties.ColorNotSpecifiedCase notSpec =
           AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;

   private AlignmentProperties.ColoringScheme scheme;
   
   /**
    * Shape label offset of 2048, so the default isShapeLabelled treats codes 2048 to 4095 as
    * shape-labelled.
    */
   public static final int SHAPE = 1 << 11;

   /**
    * Private, so only the nested colorings below can extend this class; instances come from
    * create.
    */
   private NodeColor(AlignmentProperties.ColoringScheme s) {
      scheme = s;
   }

   /**
    * Maps each scheme to its coloring; any other value, including null, fails every equality check
    * and ends in IllegalArgumentException.
    */
   public static NodeColor create(AlignmentProperties.ColoringScheme s) {
       if (s == AlignmentProperties.ColoringScheme.ATOM_TYPES) {
           return new AtomTypeColoring(s);
       } else if (s == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES) {
           return new ExtendedAtomColoring(s);
       } else if (s == AlignmentProperties.ColoringScheme.PHARMACOPHORE) {
           return new PharmacophoreColoring(s);
       } else if (s == AlignmentProperties.ColoringScheme.SAME) {
           return new SameColoring(s);
       } else {
           throw new IllegalArgumentException("Invalid ColoringScheme.");
       }
   }

   public AlignmentProperties.ColoringScheme getScheme() {
      return scheme;
   }

   /**
    * returns type value with <code>SHAPE</code> label
    * @param type input type
    * @return type with <code>SHAPE</code> label
    */
   int labelWithShape(int type) {
      // Adds the label without checking the input, so 7 becomes 2055.
      return type + SHAPE;
   }

   /**
    * One registered weight for the ordered pair (type1, type2); getWeight matches it through
    * isSameType.
    */
   private static class UserAdded {
      int type1;
      int type2;
      double weight;

      UserAdded(int type1, int type2, double weight) {
         this.type1 = type1;
         this.type2 = type2;
         this.weight = weight;
      }
   }

   /**
    * Appends without replacing; getWeight returns the first match in insertion order, so an
    * earlier entry for the same pair takes precedence.
    */
   public void addWeight(int type1, int type2, double w) {
      if (user == null) {
         user = new ArrayList<UserAdded> ();
      }

      user.add(new UserAdded(type1, type2, w));
   }

   public void setNotSpec(AlignmentProperties.ColorNotSpecifiedCase notSpec) {
      this.notSpec = notSpec;
   }

   /**
    * Decided in order: DENY_IF_NOT_SPECIFIED with no user weights throws; EVERY_WEIGHT_IS_ONE
    * gives 0 when either code is a ring center and 1 otherwise, ignoring user weights; then the
    * first matching user weight; then 1 for same types under ACCEPT_ONLY_SAME; else 0. Under
    * DENY_IF_NOT_SPECIFIED with weights present, an unmatched pair gets 0 rather than an
    * exception.
    */
   public double getWeight(int t1, int t2) throws AlignmentException {
      if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED &&
          user == null) {
         throw new AlignmentException();
      }

      if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.EVERY_WEIGHT_IS_ONE) {
          if (isAliphaticRingCenter(t1) || isAromaticRingCenter(t1)) {
              return 0;
          }
          if ((isAliphaticRingCenter(t2) || isAromaticRingCenter(t2))) {
              return 0;
          }

         return 1;
      }

      // Matching is order sensitive: an entry (a, b) does not match the query (b, a) unless a and
      // b are themselves the same type.
      if (user != null) {
         for (UserAdded u : user) {
            if (isSameType(u.type1, t1) && (isSameType(u.type2, t2))) {
               return u.weight;
            }
         }
      }

      if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME) {
         if (isSameType(t1, t2)) {
            return 1;
         }
      }

      return 0;
   }

   /**
    * Sets the bits that represent the single types contained in t0 and returns the same set.
    */
   abstract BitSet markSingleTypes(BitSet b, int t0);

   public abstract boolean isSelected(int t0);

   public abstract boolean isSameType(int t1, int t2);

   public abstract String getLabel();

   /**
    * Lets any two shape-labelled codes match even when their underlying types differ.
    */
   public boolean isSameTypeOrBothShapeLabelled(int t1, int t2) {
       return isSameType(t1, t2) || (isShapeLabelled(t1) && isShapeLabelled(t2));
   }

   public abstract String typeLabel(int t0);

   public boolean isShapeLabelled(int type) {
        // For 2055 this gives 7, which is in range; the ring-center codes 512 and 1024 give
        // negative values and so are not shape-labelled.
        int c = type - SHAPE;
        return (c >= 0 && c < SHAPE);
    }

    public static boolean isAromaticRingCenter(int type) {
        return type == 512;
    }

    public static boolean isAliphaticRingCenter(int type) {
        return type == 1024;
    }
    
    /**
     * if <code>type</code> is not SHAPE type, then returns <code>type</code> itself;
     * else returns <code>type</code> without SHAPE type
     * @param type source value
     * @return type without shape label
     */
    public int withoutShapeLabel(int type) {
        if (!isShapeLabelled(type)) {
           return type;
        }
        return type - SHAPE;
    }

   /**
    * Coloring whose atom codes are indices shifted up by OFFSET, with labels taken from Dreiding
    * atom types.
    */
   public static class ExtendedAtomColoring extends NodeColor {

      /**
       * Added to extended atom type indices.
       */
      public static final int OFFSET = 1;

      public ExtendedAtomColoring(AlignmentProperties.ColoringScheme s) {
         super(s);
      }

      @Override
      public boolean isSelected(int t) {
         // Shape points and ring centers carry their codes as they are; only atom types are offset.
         if (isShapeLabelled(t)) {
            return true;
         }
         if (isAliphaticRingCenter(t)) {
            return true;
         }
         if (isAromaticRingCenter(t)) {
            return true;
         }
         // Undoes OFFSET; a raw code of 0 becomes -1 and is rejected next.
         t = t - OFFSET;
         if (t == -1) {
            return false;
         }

         // The indices accepted below form a fixed set; any other index is not selected.
         int  tl = withoutShapeLabel(t);

         if (tl == 12 || tl == 11 || tl == 9 || tl == 10) {
            return true;
         }

         if (tl == 16 || tl == 15 || tl == 13 || tl == 14 || tl == 59) {
            return true;
         }

         if (tl == 20 || tl == 56) {
             return true;
         }

         if (tl == 21 || tl == 43) {
            return true;
         }

         if (tl == 17 || tl == 22) {
            return true;
         }

         return false;
      }

       /**
        * Equal after stripping the shape label, so 2055 and 7 match.
        */
       @Override
       public boolean isSameType(int type1, int type2) {
           if (isShapeLabelled(type1)) {
               type1 -= SHAPE;
           }
           if (isShapeLabelled(type2)) {
               type2 -= SHAPE;
           }
           return type1 == type2;
       }

       /**
        * Same stripping as isSameType, applied to a node's own type.
        */
       int getTypeWithoutShapeLabel(Node n) {
           int ret = n.getType();
           if (isShapeLabelled(ret)) {
               ret = ret - SHAPE;
           }
           return ret;
       }

      /**
       * Each code stands for a single type, so exactly one bit is set, at the code without its
       * shape label; a negative code makes BitSet.set throw.
       */
      @Override
      BitSet markSingleTypes(BitSet b, int t) {
         if (isShapeLabelled(t)) {
            t -= SHAPE;
         }
         b.set(t, true);
         return b;
      }

      @Override
      public String typeLabel(int t) {
         if (isAliphaticRingCenter(t)) {
            return "ALIPHRC";
         }
         if (isAromaticRingCenter(t)) {
            return "AROMRC";
         }
         
         int tl = withoutShapeLabel(t);
         // A code of exactly SHAPE is a bare shape point with no atom type.
         if (tl == 0 && isShapeLabelled(t)) {
             return "SHAPE";
         }
         
         // Removes OFFSET before the Dreiding lookup; for SHAPE+13, tl is 13, the lookup uses
         // index 12 and the result gets ;SHAPE appended.
         tl--;
         String s = Dreiding.getDreidingAtomTypeLabel(tl);
         s = s.replace("_", "");

         if (isShapeLabelled(t)) {
             s += ";SHAPE";
         }
         
         return s;
      }

      @Override
      public String getLabel() {
         return "extended atom types";
      }
   }

   /**
    * Coloring that uses codes directly; isSelected accepts shape points, ring centers and the six
    * codes that typeLabel names.
    */
   public static class AtomTypeColoring extends NodeColor {

      public AtomTypeColoring(AlignmentProperties.ColoringScheme s) {
         super(s);
      }

         @Override
      public boolean isSelected(int t) {
            if (isShapeLabelled(t) || isAliphaticRingCenter(t) || isAromaticRingCenter(t)) {
                return true;
            }
         return (t == 7 || t == 8 || t == 9 || t == 17 || t == 15 || t == 16);
      }

       @Override
       public boolean isSameType(int type1, int type2) {
           if (isShapeLabelled(type1)) {
               type1 -= SHAPE;
           }
           if (isShapeLabelled(type2)) {
               type2 -= SHAPE;
           }
           return type1 == type2;
       }

      @Override
      BitSet markSingleTypes(BitSet b, int t) {
         if (isShapeLabelled(t)) {
            t -= SHAPE;
         }
         b.set(t, true);
         return b;
      }

      /**
       * Codes outside the six listed cases leave the base label empty.
       */
      @Override
      public String typeLabel(int t) {
         String s = "";
         switch (t) {
            case 7:
               s = "N";
               break;
            case 8:
               s = "O";
               break;
            case 9:
               s = "F";
               break;
            case 15:
               s = "P";
               break;
            case 16:
               s = "S";
               break;
            case 17:
               s = "Cl";
               break;
         }
         if (isShapeLabelled(t)) {
            s += ";SHAPE";
         }
         return s;
      }

      @Override
      public String getLabel() {
         return "atom types";
      }
   }

   /**
    * Coloring where a code is a bit combination of Pharmacophore3D feature flags, so shape
    * handling and comparisons go through bit operations there instead of the SHAPE arithmetic
    * inherited from NodeColor.
    */
   public static class PharmacophoreColoring extends NodeColor {

      public PharmacophoreColoring(AlignmentProperties.ColoringScheme s) {
         super(s);
      }

      @Override
       int labelWithShape(int type) {
           return Pharmacophore3D.labelWithShape(type);
       }

      @Override
       public boolean isShapeLabelled(int type) {
           return Pharmacophore3D.isShape(type);
       }

      @Override
      public int withoutShapeLabel(int type) {
          return Pharmacophore3D.withoutType(type, SHAPE);
      }

      @Override
      public boolean isSelected(int t) {
         // -1 has every bit set, so without this check it would pass each mask test below.
         if (t == -1) {
            return false;
         }

         if (isShapeLabelled(t)) {
            return true;
         }
         if (isAliphaticRingCenter(t)) {
            return true;
         }
         if (isAromaticRingCenter(t)) {
            return true;
         }

         // Selected when all bits of at least one of these five feature flags are present.
         return ((t & Pharmacophore3D.ACCEPTOR) == Pharmacophore3D.ACCEPTOR
                 || (t & Pharmacophore3D.DONOR) == Pharmacophore3D.DONOR
                 || (t & Pharmacophore3D.POSITIVE) == Pharmacophore3D.POSITIVE
                 || (t & Pharmacophore3D.NEGATIVE) == Pharmacophore3D.NEGATIVE
                 || (t & Pharmacophore3D.HALOGEN) == Pharmacophore3D.HALOGEN);
      }

       @Override
       public boolean isSameType(int type1, int type2) {
           // Codes match when, with the shape bit removed, they share at least one bit, so a code
           // carrying two features matches either feature alone.
           int t1 = Pharmacophore3D.withoutType(type1, SHAPE);
           int t2 = Pharmacophore3D.withoutType(type2, SHAPE);
           return (t1 & t2) > 0;
       }

      @Override
      BitSet markSingleTypes(BitSet b, int t) {
         // Sets one bit per feature flag fully present in t; the bit index is the flag's value
         // itself, not its bit position.
         t = Pharmacophore3D.withoutType(t, SHAPE);
         mark(Pharmacophore3D.DONOR, t, b);
         mark(Pharmacophore3D.HYDROPHOBIC, t, b);
         mark(Pharmacophore3D.ACCEPTOR, t, b);
         mark(Pharmacophore3D.OTHER, t, b);

         mark(Pharmacophore3D.AROMATIC, t, b);
         mark(Pharmacophore3D.HALOGEN, t, b);
         mark(Pharmacophore3D.NEGATIVE, t, b);
         mark(Pharmacophore3D.POSITIVE, t, b);
         return b;
      }

      private void mark(int phtype, int currentType, BitSet b) {
         if ((currentType & phtype) == phtype) {
            b.set(phtype, true);
         }
      }

      @Override
      public String typeLabel(int t) {
         String s = Pharmacophore3D.typeLabel(t);
         if (isShapeLabelled(t)) {
            s += ";SHAPE";
         }
         return s;
      }

      @Override
      public String getLabel() {
         return "pharmacophore types";
      }
   }

   /**
    * Coloring that gives codes no meaning beyond equality: only shape points and ring centers are
    * selected, and labels show the raw code.
    */
   public static class SameColoring extends NodeColor {

      public SameColoring(AlignmentProperties.ColoringScheme s) {
         super(s);
      }

      @Override
      public boolean isSelected(int t) {
         return isShapeLabelled(t) || isAliphaticRingCenter(t) || isAromaticRingCenter(t);
      }

       @Override
       public boolean isSameType(int type1, int type2) {
           if (isShapeLabelled(type1)) {
               type1 -= SHAPE;
           }
           if (isShapeLabelled(type2)) {
               type2 -= SHAPE;
           }
           return type1 == type2;
       }

      @Override
      BitSet markSingleTypes(BitSet b, int t) {
         if (isShapeLabelled(t)) {
            t -= SHAPE;
         }
         b.set(t, true);
         return b;
      }

      @Override
      public String typeLabel(int t) {
         if (isAliphaticRingCenter(t)) {
            return "ALIPHRINGC";
         }
         if (isAromaticRingCenter(t)) {
            return "AROMRINGC";
         }

         // SHAPE+5 prints as T:5;SHAPE.
         int tl = withoutShapeLabel(t);
         String s = "T:" + tl;
         if (isShapeLabelled(t)) {
            s += ";SHAPE";
         }

         return s;
      }

      @Override
      public String getLabel() {
         return "same";
      }
   }
}
