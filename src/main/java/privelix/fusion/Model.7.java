package privelix.fusion;

import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

public class Model extends BaseModel
{
  /** 
   * Shared workspace stacks used while evaluating expressions.
   * */
  private WorkStack xs,ws,rs;

  private StringIntMap con_map;
  private ModelConstraint [] cons; 

  private double [] natconmap_cconst;
  private int [] natconmap_code;
  private int [] natconmap_codeptr;
  private long [] natconmap_codenidx;
  private int [] natconmap_coderowptre;
  private int [] natconmap_coderowptrb;
  private int natconmap_codeatomtop;
  private int natconmap_codenztop;
  private int natconmap_numparameterized;

  private int [] natconmap_type;
  private int [] natconmap_idx;
  private long [] natconmap_slackidx;
  private int [] natconmap_blockid;
  private LinkedBlocks natconmap;
  
  private ModelVariable[] barvars;
  private long[]          natbarvar_ptr;

  /****************************************************************************
   * Constraints
   ***************************************************************************/

  /**
   * Create a new semidefinite constraint in the model. If the name is
   * non-empty, the constraint is registered under that name.
   * 
   * @param name Name of the constraint.
   * @param expr The constrained expression.
   * @param dom The domain.
   * @return Returns a reference to the constraint.
   */
  private Constraint constraint_(String name, Expression expr, PSDDomain dom)
  {
    int[] sh = expr.getShape();
    if (dom.shape != null)
    {
        if (!Set.match(sh,dom.shape)) 
            throw new DimensionError("Mismatching expression and domain");
    }

    int dim1, dim2;
    boolean transpose;
    if (dom.axisIsSet)
    {
        // After this, dim1 < dim2 always holds. transpose records whether the domain listed the
        // cone dimensions in ascending order.
        transpose = dom.conedim1 < dom.conedim2;
        dim1 = transpose ? dom.conedim1 : dom.conedim2; 
        dim2 = transpose ? dom.conedim2 : dom.conedim1;
    }
    else
    {
        // Without axes, the last two dimensions form the matrix. The check below needs at least
        // two dimensions and a square slice.
        transpose = true; 
        dim1 = sh.length-2;
        dim2 = sh.length-1;
    }

    if (!(dim2 < sh.length) || sh[dim1] != sh[dim2])
        throw new DimensionError("Mismatching expression and domain");

    // Only IsSymPSD symmetrizes the expression before its dense lower triangle is taken. Other
    // keys use the lower triangle as it stands.
    ExprOptimizeCode opt = new ExprOptimizeCode(new ExprCompress(new ExprDenseTril(dim1,dim2,dom.key == PSDKey.IsSymPSD ? 
                                                                                   new ExprSymmetrize(dim1,dim2,expr) :
                                                                                   expr)));
    opt.eval(rs,ws,xs);


    int [] i32     = rs.i32;
    long[] raptr   = rs.i64;
    double[] raval = rs.f64;

    int nd         = rs.nd;
    int nelem      = rs.nelem;
    int nnz        = rs.nnz;
    boolean hassp  = rs.hassp; 
    int ncodeatom  = rs.ncodeatom;

    int shape_base   = rs.shape_base;

    int ptr_base     = rs.ptr_base;
    int nidxs_base   = rs.nidxs_base;

    int sp_base      = rs.sp_base;
    int cof_base     = rs.cof_base;

    int codeptr_base = rs.codeptr_base;
    int code_base    = rs.code_base;
    int cconst_base  = rs.cconst_base;

    // Allocate constraints
    int vard = sh[dim2];
    // One row per lower-triangle entry of each vard×vard slice, times all other dimensions.
    // Example: shape [2,3,3] with cone dims 1,2 gives 6*2=12 rows.
    int ptrlen = (vard*(vard+1)/2); 
    for (int k = 0; k < nd; ++k) if (k != dim1 && k != dim2) ptrlen *= sh[k]; 

    int coni = natconmap_alloc(ptrlen); 
    int[] ptr = new int[ptrlen];
    // Fills ptr with the task row indices allocated to block coni, in expression element order.
    natconmap.get(coni,ptr,0);

    putarows(ptr,rs,nelem,nnz,ptr_base,nidxs_base,cof_base,null);

    xs.clear();

    // Create variable
    int[] vardims = new int[]{1,1,1,1,1};
    // The shape is collapsed into five groups: before dim1, dim1, between the two, dim2, and after
    // dim2. Example: shape [2,3,3] with dims 1,2 gives [2,3,1,3,1].
    for (int k = 0; k < dim1; ++k) vardims[0] *= sh[k];
    vardims[1] = sh[dim1];
    for (int k = dim1+1; k < dim2; ++k) vardims[2] *= sh[k];
    vardims[3] = sh[dim2];
    for (int k = dim2+1; k < nd; ++k)   vardims[4] *= sh[k];



    int[] barstride = new int[5];
    barstride[4] = 1;
    for (int i = 1; i<5; ++i)
        barstride[5-i-1] = barstride[5-i]*vardims[5-i];

    double[] barbnd = new double[ptrlen]; 


    if (hassp)
    {
        for (int i = 0; i < nelem; ++i)
            barbnd[i] = 0;
        // Constrain to zero
        task_con_putboundlist_fx(ptr,barbnd);

        // One td×td bar variable is created per combination of the three non-matrix groups.
        int tn = vardims[0]*vardims[2]*vardims[4];
        int td = vardims[1];
        int barvari = natbarvarmap_alloc(tn,td);
        int[] barvaris = new int[vardims[0]*vardims[2]*vardims[4]];
        natbarvarmap_get(barvari,barvaris);

        int[] symdim = new int[td*(td+1)/2];
        for (int i = 0; i < symdim.length; ++i) symdim[i] = td;

        long[] symval = new long[td*(td+1)/2];
        for (int i = 0; i < symval.length; ++i) symval[i] = 1;

        
        int[] symi = new int[td*(td+1)/2];
        int[] symj = new int[td*(td+1)/2];

        double[] symcof = new double[td*(td+1)/2];

        // Off-diagonal coefficients are -0.5 because the symmetric matrix holds each (i,j) entry
        // twice, so the pair adds -X[i,j] once. Diagonal slots sit at i*(i+1)/2-1 for i=1..td; for
        // td=3 these are 0, 2 and 5 and get -1.
        for (int i = 0; i < symcof.length; ++i) symcof[i] = -0.5;
        for (int i = 1; i <= td; ++i)
            symcof[i*(i+1)/2-1] = -1;
        
        int util_ = 0;
        for (int i = 0; i < td; ++i)
            for (int j = 0; j <= i; ++j) 
            {
                symi[util_] = i; symj[util_] = j; 
                ++util_;
            }
        symval = task_appendsymmatlist(symdim,symval,symi,symj,symcof);

        // Append all elements
        int util__ = 0;
        int[] _barij  = new int[ptrlen];
        long[] barval = new long[ptrlen];
        
        // The loop order must match the order in which the dense lower-triangle expression filled
        // ptr. When transpose is false, l runs from i upward and the packed index is l*(l+1)/2+i,
        // so both branches address the same lower-triangle element.
        if (transpose)
        { 
            for (int k = 0; k < vardims[0]; ++k)
            for (int i = 0; i < vardims[1]; ++i)
            for (int j = 0; j < vardims[2]; ++j)
            for (int l = 0; l <= i; ++l)
            for (int m = 0; m < vardims[4]; ++m)
            {
                barval[util__] = symval[i*(i+1)/2+l];
                _barij[util__] = barvaris[(k*vardims[2]+j)*vardims[4]+m];
                // Each row records its slack as a negative code, -(position)-1, where position is
                // the bar variable's start plus the packed lower-triangle offset i*(i+1)/2+l. The
                // -1 keeps position 0 negative (it becomes -1). Example: i=2, l=1 gives offset 4.
                natconmap_slackidx[ptr[util__]] = -(natbarvar_ptr[_barij[util__]]+i*(i+1)/2+l)-1;
                ++util__;
            } 
        }
        else
        { 
            for (int k = 0; k < vardims[0]; ++k)
            for (int i = 0; i < vardims[1]; ++i)
            for (int j = 0; j < vardims[2]; ++j)
            for (int l = i; l <  vardims[1]; ++l)
            for (int m = 0; m < vardims[4]; ++m)
            {
                barval[util__] = symval[l*(l+1)/2+i];
                _barij[util__] = barvaris[(k*vardims[2]+j)*vardims[4]+m];
                natconmap_slackidx[ptr[util__]] = -(natbarvar_ptr[_barij[util__]]+l*(l+1)/2+i)-1;
                ++util__;
            } 
        }
        task_putbaraijlist(ptr, _barij, barval);
        // A negative type marks a block tied to bar variable barvari. -(barvari+1) maps 0 to -1,
        // so it stays negative.
        natconmap_type[coni] = -(barvari+1);

        // With no code atoms, every row gets an empty code range at the current top.
        if (ncodeatom == 0)
        {
            for (int i = 0; i < nelem; ++i)
                natconmap_coderowptrb[ptr[i]] = natconmap_coderowptre[ptr[i]] = natconmap_codeatomtop;
        }
        else
        {
            boolean isexp = true;
            int num = 0;
            int numatom = 0;

            // Count the code entries to store: all but single atoms with opcode 10 or 2
            for (int j = 0; j < nelem; ++j)
            for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    numatom += i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi];
                    ++num;
                }



            // The tops are saved before natconmap_codealloc so that writing starts where the
            // previous code ended.
            final int prevcodentztop   = natconmap_codenztop;
            final int prevcodeatomtop   = natconmap_codeatomtop;


            natconmap_codealloc(num,numatom);


            int atom_top = prevcodeatomtop;
            int nz_top   = prevcodentztop;


            for (int j = 0; j < nelem; ++j)
            { 
              // Rows that store no entries get begin == end, an empty range.
              natconmap_coderowptrb[ptr[j]] = nz_top;

              for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    for (int ati = i32[codeptr_base+nzi]; ati < i32[codeptr_base+nzi+1]; ++ati)
                    {
                        natconmap_code[atom_top] = i32[code_base+ati];
                        natconmap_cconst[atom_top] = raval[cconst_base+ati];
                        ++atom_top;
                    }
                    // codeptr is CSR-style. Entry nz+1 holds the end of nz's atoms, which is also
                    // the start of the next one.
                    natconmap_codeptr[1+nz_top] = atom_top;

                    natconmap_codenidx[nz_top] = raptr[nidxs_base+nzi];
                    
                    isexp = raptr[nidxs_base+nzi] >= 0;
                    ++nz_top;
                }

              natconmap_coderowptre[ptr[j]] = nz_top;
            }  
            natconmap_numparameterized += num;

            if (!isexp) throw new ParameterError("Expression contains parameterized SDP non-zero");
        }

    }
    else
    {
        throw new UnexpectedError("Unexpected case!");
    }

    // Copies the encoded slack indices in row order for the constraint object.
    long[] slacki = new long[ptrlen-0];

    for (int i = 0; i < slacki.length; ++i)
      slacki[i] = natconmap_slackidx[ptr[i+0]];


    PSDConstraint con = new PSDConstraint(this,name,coni,sh,dim1,dim2,slacki,ptr);
    cons[coni] = con;
    // Only non-empty names are registered for lookup.
    if (name.length()>0) con_map.setItem(name,coni);

    return con;
  }

  private Constraint constraint_(String name, Expression expr, LinPSDDomain dom)
  {
    if (name.length() > 0 && hasConstraint(name)) throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    if (name.length() > 0 && hasConstraint(name)) throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    ExprDense eopt = new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)));
    eopt.eval(rs,ws,xs);

    int [] i32     = rs.i32;
    long[] raptr   = rs.i64;
    double[] raval = rs.f64;

    int nd         = rs.nd;
    int nelem      = rs.nelem;
    int nnz        = rs.nnz;
    boolean hassp  = rs.hassp; 
    int ncodeatom  = rs.ncodeatom;

    int shape_base   = rs.shape_base;

    int ptr_base     = rs.ptr_base;
    int nidxs_base   = rs.nidxs_base;

    int cof_base     = rs.cof_base;
    
    int codeptr_base = rs.codeptr_base;
    int code_base    = rs.code_base;
    int cconst_base  = rs.cconst_base;

    int[] shape = new int[nd]; 
    for (int i = 0; i < shape.length; ++i) shape[i] = i32[shape_base+i];


    if (dom.shape != null) { if (!Set.match(shape,dom.shape)) throw new DimensionError("Mismatching expression and domain"); }

    int nelems     = 1;
    for (int i = 0; i < nd; ++i) nelems *= shape[i];

    // Without a domain shape, the last dimension holds the packed triangle.
    int conedim    = dom.shape != null ? dom.conedim : shape.length-1; 

    // Recovers n from the triangular number n(n+1)/2. Example: 6 gives sqrt(49)=7 and n=3. For 5,
    // sqrt(41)≈6.40 truncates to n=2, and the check below throws.
    int n = (int)((Tools.sqrt(1+8*shape[conedim])-1)/2);

    if (n*(n+1)/2 != shape[conedim]) throw new DimensionError("Invalid size for semidefinite variable");


    // barlen covers the dimensions before conedim and barvardim those after it. One n×n bar
    // variable is made per pair.
    int barlen = 1;
    for (int i = 0; i < conedim; ++i) barlen *= shape[i];
    int barvardim = 1;
    for (int i = conedim+1; i < shape.length; ++i) barvardim *= shape[i];

    int ptrlen    = nelems; 
    // Allocate constraints 
    int coni      = natconmap_alloc(ptrlen); 
    int[] ptr     = new int[ptrlen];
    
    natconmap.get(coni,ptr,0);

    putarows(ptr,rs,nelem,nnz,ptr_base,nidxs_base,cof_base,null);

    int numvar      = barlen*barvardim;
    int barvari     = natbarvarmap_alloc(numvar,n);
    int barvaris[]  = new int[barvardim*barlen];
    natbarvarmap_get(barvari,barvaris);

    // No ModelVariable object is kept for this bar variable; its slot is null.
    barvars[barvari] = null;

    // Variable

    int[] symdim = new int[nelems];
    for (int i = 0; i < symdim.length; ++i) symdim[i] = n;

    // Each symmetric matrix has exactly one entry (symi, symj), hence a count of 1.
    long[] symval = new long[nelems];
    for (int i = 0; i < symval.length; ++i) symval[i] = 1;

    double[] symcof = new double[nelems];

    int[] symi = new int[nelems];
    int[] symj = new int[nelems]; 


    int[] barij = new int[nelems];
    
    int util__ = 0;
    for (int l = 0; l < barlen; ++l)
    {
      // Position of the (j,i) entry in the packed lower triangle
      int symk = 0;
      for (int i = 0; i < n; ++i)
        for (int j = i; j < n; ++j)
        {
          for (int k = 0; k < barvardim; ++k)
          { 
            barij[util__] = barvaris[l*barvardim+k];
            symi[util__] = j;
            symj[util__] = i;
            symcof[util__]   = (i == j) ? -1.0 : -0.5;
            // For n=3, symk visits (0,0),(1,0),(2,0),(1,1),(2,1),(2,2) in that order. k is
            // innermost, so every bar variable of one l gets the same matrix entry before symk
            // moves on.
            natconmap_slackidx[ptr[util__]] = -(natbarvar_ptr[barvaris[l*barvardim+k]]+symk)-1;

            ++util__;
          }
          ++symk;
        }
    }

    natconmap_type[coni] = -(barvari+1);

    // Record block and position of each constraint row
    for (int _l = 0; _l < ptr.length; ++_l) { natconmap_blockid[ptr[_l]] = coni; natconmap_idx[ptr[_l]] = _l; }

    // The returned list is used directly as the matrix index of each row's bar term.
    symval = task_appendsymmatlist(symdim,symval,symi,symj,symcof);
    task_putbaraijlist(ptr,barij,symval);
    // Bounds are Java's default zeros, so each row fixes expression minus the matrix term to 0.
    double[] barbnd = new double[ptrlen]; 
    task_con_putboundlist_fx(ptr,barbnd);

    if (ncodeatom == 0)
    {
        for (int i = 0; i < nelem; ++i)
            natconmap_coderowptrb[ptr[i]] = natconmap_coderowptre[ptr[i]] = natconmap_codeatomtop;
    }
    else
    {
        boolean isexp = true;
        int num = 0;
        int numatom = 0;

        // Count the code entries to store: all but single atoms with opcode 10 or 2
        for (int j = 0; j < nelem; ++j)
            for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    numatom += i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi];
                    ++num;
                }


        final int prevcodentztop   = natconmap_codenztop;
        final int prevcodeatomtop   = natconmap_codeatomtop;

        natconmap_codealloc(num,numatom);

        int atom_top = prevcodeatomtop;
        int nz_top   = prevcodentztop;


        for (int j = 0; j < nelem; ++j)
        { 
          natconmap_coderowptrb[ptr[j]] = nz_top;

          for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
            if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                    && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
            {
                for (int ati = i32[codeptr_base+nzi]; ati < i32[codeptr_base+nzi+1]; ++ati)
                {
                    natconmap_code[atom_top] = i32[code_base+ati];
                    natconmap_cconst[atom_top] = raval[cconst_base+ati];
                    ++atom_top;
                }
                natconmap_codeptr[1+nz_top] = atom_top;

                natconmap_codenidx[nz_top] = raptr[nidxs_base+nzi];
                isexp = raptr[nidxs_base+nzi] >= 0;
                ++nz_top;
            }

          natconmap_coderowptre[ptr[j]] = nz_top;
        }

        natconmap_numparameterized += num;
        
        if (!isexp) throw new ParameterError("Expression contains parameterized SDP non-zero");
    }

    long[] slacki = new long[ptrlen-0];
  
    for (int i = 0; i < slacki.length; ++i)
      slacki[i] = natconmap_slackidx[ptr[i+0]];

    LinearPSDConstraint con = new LinearPSDConstraint(this,name,coni,shape,conedim,ptr,slacki);

    cons[coni] = con;

    if (name.length()>0) con_map.setItem(name,coni);

    return con;
  }

}
