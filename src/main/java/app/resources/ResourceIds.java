/*
 * Holds view IDs copied from the generated R.id class into static fields, grouped in three regions
 * so other code can reach those IDs through this class. The class is abstract and declares only
 * these fields. Each field is assigned when the class is initialized. Because the fields are not
 * final, code can later reassign them and readers see whatever value is stored at that moment.
 */
package app.resources;

import com.belsatro.studio.R;

/**
 * View resource IDs.
 */
@SuppressWarnings("NonConstantFieldWithUpperCaseName")
public abstract class ResourceIds {

    // region R.id.group_one
    public static int idGroupOneA = R.id.group_one_a;

    /**
     * Each field copies the R.id value whose suffix matches its name. Because the fields are not
     * final, the compiler cannot inline them, so callers read the value stored here at run time
     * rather than a constant baked into their own code.
     */
    public static int idGroupOneB = R.id.group_one_b;

    public static int idGroupOneC = R.id.group_one_c;

    public static int idGroupOneD = R.id.group_one_d;

    public static int idGroupOneE = R.id.group_one_e;

    public static int idGroupOneF = R.id.group_one_f;

    public static int idGroupOneG = R.id.group_one_g;
    // endregion R.id.group_one

    // region R.id.group_two
    public static int idGroupTwoH = R.id.group_two_h;

    /**
     * The group two field names keep the letters of their resource names, which run from h to s
     * instead of starting at a.
     */
    public static int idGroupTwoI = R.id.group_two_i;

    public static int idGroupTwoJ = R.id.group_two_j;

    public static int idGroupTwoK = R.id.group_two_k;

    public static int idGroupTwoL = R.id.group_two_l;

    public static int idGroupTwoM = R.id.group_two_m;

    public static int idGroupTwoN = R.id.group_two_n;

    public static int idGroupTwoO = R.id.group_two_o;

    public static int idGroupTwoP = R.id.group_two_p;

    public static int idGroupTwoQ = R.id.group_two_q;

    public static int idGroupTwoR = R.id.group_two_r;

    public static int idGroupTwoS = R.id.group_two_s;
    // endregion R.id.group_two

    // region R.id.group_three
    public static int idGroupThreeA = R.id.group_three_a;

    /**
     * Group three has one field per letter from a to z, listed in letter order and matching the
     * resource names one to one.
     */
    public static int idGroupThreeB = R.id.group_three_b;

    public static int idGroupThreeC = R.id.group_three_c;

    public static int idGroupThreeD = R.id.group_three_d;

    public static int idGroupThreeE = R.id.group_three_e;

    public static int idGroupThreeF = R.id.group_three_f;

    public static int idGroupThreeG = R.id.group_three_g;

    public static int idGroupThreeH = R.id.group_three_h;

    public static int idGroupThreeI = R.id.group_three_i;

    public static int idGroupThreeJ = R.id.group_three_j;

    public static int idGroupThreeK = R.id.group_three_k;

    public static int idGroupThreeL = R.id.group_three_l;

    public static int idGroupThreeM = R.id.group_three_m;

    public static int idGroupThreeN = R.id.group_three_n;

    public static int idGroupThreeO = R.id.group_three_o;

    public static int idGroupThreeP = R.id.group_three_p;

    public static int idGroupThreeQ = R.id.group_three_q;

    public static int idGroupThreeR = R.id.group_three_r;

    public static int idGroupThreeS = R.id.group_three_s;

    public static int idGroupThreeT = R.id.group_three_t;

    public static int idGroupThreeU = R.id.group_three_u;

    public static int idGroupThreeV = R.id.group_three_v;

    public static int idGroupThreeW = R.id.group_three_w;

    public static int idGroupThreeX = R.id.group_three_x;

    public static int idGroupThreeY = R.id.group_three_y;

    public static int idGroupThreeZ = R.id.group_three_z;
    // endregion R.id.group_three

}
