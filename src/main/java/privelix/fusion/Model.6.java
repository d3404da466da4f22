package privelix.fusion;
import privelix.fusion.Utils.StringIntMap;

public class Model extends BaseModel {
    private WorkStack  xs, ws, rs;

    private StringIntMap con_map;
    private ModelConstraint[] cons;
    
    private double[]   natconmap_cconst;
    private int[]      natconmap_code,
                       natconmap_codeptr,
                       natconmap_coderowptre,
                       natconmap_coderowptrb,
                       natconmap_type,
                       natconmap_idx;
    private int        natconmap_codeatomtop,
                       natconmap_codenztop,
                       natconmap_numparameterized;
    private long[]     natconmap_codenidx,
                       natconmap_slackidx;
    private LinkedBlocks natconmap;

    private int[]      natbarvar_dim,
                       natbarvar_j,
                       natbarvar_i,
                       natbarvar_idx;

    private RangedConstraint constraint_(String name,
                                         Expression e,
                                         RangeDomain d)
    {
        if (name.length() > 0 && hasConstraint(name))
            throw new privelix.fusion.NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
        if (d.cardinal_flag)
            throw new privelix.fusion.DomainError("Integer domain not allowed in a constraint");

        // Compress, optimize the code, then densify, so the popped result holds one row per
        // element, including zero rows.
        new ExprDense(new ExprOptimizeCode(new ExprCompress(e))).eval(rs,ws,xs);
        rs.pop_expr();
            
        // One int array holds shape, row pointers, code pointers and code, each at its own base
        // offset.
        int[]    rshape = rs.i32;
        long[]   ridxs = rs.i64;
        double[] rcof  = rs.f64;

        int rnd  = rs.nd,
            rshpp = rs.shape_base,
            rnelm = rs.nelem,
            rnnz  = rs.nnz,
            natpr = rs.ncodeatom;
        boolean hassp = rs.hassp;
        int rptrp = rs.ptr_base,
            ridxp = rs.nidxs_base,
            rcofp = rs.cof_base,
            coderowptrp = rs.codeptr_base,
            codep       = rs.code_base,
            cconstp     = rs.cconst_base;

        // A domain without a shape accepts any expression shape.
        if (d.shape != null)
        {
            if (d.shape.length != rnd)
                throw new privelix.fusion.DimensionError("Mismatching expression and domain");

            for (int i = 0, iend = rnd; i < iend; ++i)
                if (d.shape[i] != rshape[rshpp+i])
                    throw new privelix.fusion.DimensionError("Mismatching expression and domain");
        }

        // X is the element count; a scalar (rnd 0) gives 1.
        int X = 1;
        for (int i = 0, iend = rnd; i < iend; ++i)
            X *= rshape[rshpp+i];
        
        int conid   = natconmap_alloc(X);
        int[] sub = new int[X];
        natconmap.get(conid, sub, 0);

        for (int i = 0, iend = X; i < iend; ++i) { natconmap_idx[sub[i]] = conid; 
                                                   natconmap_slackidx[sub[i]] = 0; } 
        natconmap_type[conid] = 4;
        // A null slack list adds no slack column to the rows.
        putarows(sub,rs, rnelm, rnnz, rptrp, ridxp, rcofp, null);
        double[] bl  = new double[X]; 
        double[] bu  = new double[X]; 

        xs.clear();

        double[] dlb   = d.lb,
                 dub   = d.ub;

        boolean dempty   = d.empty,
                dscalable = d.scalable;
        int[][] dsparsity = d.sparsity;

        // A scalable domain holds a single bound pair, copied to every element.
        if (dscalable)
            for (int i = 0, iend = X; i < iend; ++i)
            {
                bl[i] = dlb[0];
                bu[i] = dub[0];
            }
        else if (! dempty)
        {
            // Row-major strides; for shape (2,3) coffset is [3,1], so coordinate (1,2) lands at 5.
            // Elements not listed keep bounds of 0.0.
            if (dsparsity != null)
            {
                int[] coffset = new int[rnd];
                coffset[rnd-1] = 1;
                for (int i = 1; i < rnd; ++i)
                    coffset[rnd-i-1] = coffset[rnd-i] * rshape[rshpp+rnd-i];

                for (int i = 0, iend = dlb.length; i < iend; ++i)
                {
                    int place = 0;
                    for (int di = 0; di < rnd; ++di)
                        place += coffset[di]*dsparsity[i][di];
                    bl[place] = dlb[i];
                    bu[place] = dub[i];
                }
            }
            else
                for (int i = 0, iend = X; i < iend; ++i)
                {
                    bl[i] = dlb[i];
                    bu[i] = dub[i];
                }
        }

        task_con_putboundlist_ra(sub, bl, bu);

        // Without code atoms each row gets an empty code range at the current top.
        if (natpr == 0)
        {
            for (int i = 0; i < rnelm; ++i)
            {
                natconmap_coderowptrb[sub[i]] =
                    natconmap_codeatomtop;
                natconmap_coderowptre[sub[i]] =
                    natconmap_codeatomtop;
            }
        }
        else
        {
            boolean numeric = true;
            int pnza = 0, 
                pnzel = 0;
            // Count non-zeros whose code is not a single atom of kind 10 or 2
            for (int i = 0; i < rnelm; ++i)
            {
                int ptrb = rshape[rptrp+i],
                    ptre = rshape[rptrp+i+1];
                for (int j = ptrb; j < ptre; ++j)
                {
                    int j_ptrb = rshape[coderowptrp+j],
                        j_ptre = rshape[coderowptrp+j+1];
                     
                    // j_ptre - j_ptrb is the atom count of nonzero j; the test must match the
                    // counting pass so the reserved space is filled exactly.
                    if (j_ptre - j_ptrb != 1
                        || (rs.i32[codep+rshape[coderowptrp+j]] != 10 
                            && rs.i32[codep+rshape[coderowptrp+j]] != 2))
                    {
                        ++pnza;
                        pnzel += j_ptre - j_ptrb;
                    }
                }
            }

            // Writing starts at the tops captured before reserving pnza nonzeros and pnzel atoms.
            int atomidx = natconmap_codeatomtop,
                nzidx   = natconmap_codenztop;
            natconmap_codealloc(pnza,pnzel);
            for (int i = 0; i < rnelm; ++i)
            {
                // Row i's stored code nonzeros are [coderowptrb, coderowptre).
                natconmap_coderowptrb[sub[i]] = nzidx;
                if (pnza > 0)
                {
                    int ptrb = rshape[rptrp+i],
                        ptre = rshape[rptrp+i+1];
                    for (int j = ptrb; j < ptre; ++j)
                    {
                        int j_ptrb = rshape[coderowptrp+j], 
                            j_ptre = rshape[coderowptrp+j+1];
                        if (j_ptre - j_ptrb != 1 || (rs.i32[codep+rshape[coderowptrp+j]] != 10 && rs.i32[codep+rshape[coderowptrp+j]] != 2)) 
                        {
                            for (int k = j_ptrb; k < j_ptre; ++k)
                            {
                                natconmap_code[atomidx]   = rs.i32[codep+k];
                                natconmap_cconst[atomidx] = rs.f64[cconstp+k];
                                ++atomidx;
                            }

                            // This entry closes the atom range of nonzero nzidx.
                            natconmap_codeptr[nzidx+1] = atomidx;
                            natconmap_codenidx[nzidx]  = ridxs[ridxp+j];
                            numeric = ridxs[ridxp+j] >= 0;
                            ++nzidx;
                        }
                    }
                    natconmap_numparameterized += pnza;
                }
                natconmap_coderowptre[sub[i]] = nzidx;
            }

            // A negative index marks a semidefinite entry, which cannot carry code.
            if (!numeric)
                throw new privelix.fusion.ParameterError("Expression contains parameterized SDP non-zero");
        }

        int[] cshape = new int[rnd];

        for (int i = 0; i < rnd; ++i)
            cshape[i] = rshape[rshpp + i];

        RangedConstraint con = new RangedConstraint(this,name,cshape,sub,conid); 
        // Constraints are indexed by conid; empty names are never entered in the name map.
        this.cons[conid] = con;
        if (name.length() > 0)
            con_map.setItem(name,conid);

        return con; 
    }

    private void putarows(int[] subj,
                          WorkStack rs,
                          int nelm, int nnz, int rptrp, int ridxp, int rcofp, int[] newslack)
    {
        int[] rshape = rs.i32;
        long[] ridxs = rs.i64;
        double[] rcof  = rs.f64;

        int nbarelm  = 0,
            nbarterm = 0,
            nelmrow = 0;

        // Leading negative indices in each row refer to semidefinite variable entries,
        // grouped into one term per semidefinite variable
        for (int i = 0; i < nelm; ++i)
        {
            int b_ptr = rshape[rptrp+i],
                e_ptr = rshape[rptrp+i+1];
            int j = b_ptr; 
            while (j < e_ptr && ridxs[ridxp+j] < 0)
            {
                int k = j;
                ++j;           
                int vidx = (int)(-ridxs[ridxp+k]-1);
                int bvidx = natbarvar_idx[vidx];
                // Consecutive entries of the same semidefinite variable form one term.
                while (j < e_ptr && ridxs[ridxp + j] < 0 && bvidx == natbarvar_idx[(int)(-ridxs[ridxp+j]-1)])
                    ++j;

                ++nbarterm; 
            }
            
            // Linear entries are counted after the leading semidefinite run of each row.
            nbarelm  += j - b_ptr;
            nelmrow += e_ptr - j;
        }

        int nz = nelmrow + nelm;

        if (newslack != null)
            nz += nelm;

        // Row i of subj takes rptr[i]..rptr[i+1]; subj must have nelm rows.
        long[] rptr = new long[subj.length+1]; 
        int[]    sub  = new int[nz];
        double[] cof  = new double[nz];

        if (newslack != null)
        {
            for (int i = 0, nzi = 0, iend = nelm; i < iend; ++i)
            {
                int nzrowi = 0;
                int b_ptr = rshape[rptrp+i],e_ptr = rshape[rptrp+i+1];
                for (int j = b_ptr; j < e_ptr; ++j)
                {
                    // Negative indices are skipped here and written as semidefinite terms below.
                    if (ridxs[ridxp+j] >= 0)
                    {
                        sub[nzi+nzrowi] = (int)ridxs[ridxp+j];
                        cof[nzi+nzrowi] = rcof[rcofp+j];
                        ++nzrowi;
                    }
                }

                // Each row ends with its slack column at coefficient -1.
                sub[nzi+nzrowi] = newslack[i];
                cof[nzi+nzrowi] = -1.0;
                ++nzrowi;

                rptr[i+1] = rptr[i] + nzrowi; 
                
                nzi += nzrowi;
            }
        }
        else
            for (int i = 0, nzi = 0, iend = nelm; i < iend; ++i)
            {
                int nzrowi = 0;
                int b_ptr = rshape[rptrp+i],e_ptr = rshape[rptrp+i+1];
                for (int j = b_ptr; j < e_ptr; ++j)
                {
                    if (ridxs[ridxp+j] >= 0)
                    {
                        sub[nzi+nzrowi] = (int)ridxs[ridxp+j];
                        cof[nzi+nzrowi] = rcof[rcofp+j];
                        ++nzrowi;
                    }
                }

                rptr[i+1] = rptr[i] + nzrowi; 
                
                nzi += nzrowi;
            }

        // The linear rows are written before any semidefinite terms.
        task_putarowlist(subj,rptr,sub,cof);

        if (nbarterm > 0)
        {
            int[] barsubi = subj;
            long[] barptr = new long[subj.length+1];
            int[] barsubj = new int[nbarterm];
            int[] barsubk = new int[nbarterm];
            long[] barvlen = new long[nbarterm];
            int ii = 0,
                rp = 0;
            int[] loci = new int[nbarelm];
            int[] locj = new int[nbarelm];
            double[] locval = new double[nbarelm];

            for (int i = 0,iend = subj.length; i < iend; ++i)
            {
                int b_ptr = rshape[rptrp + i], e_ptr = rshape[rptrp + i + 1];
                int j = b_ptr;

                // This pass must group entries exactly as the counting pass did, or the term and
                // entry arrays overflow.
                while (j < e_ptr && ridxs[ridxp+j] < 0)
                {
                    int k = j;
                    int vidx = natbarvar_idx[(int)(-ridxs[ridxp+k]-1)];

                    while (j < e_ptr && ridxs[ridxp + j] < 0 && vidx == natbarvar_idx[(int)(-ridxs[ridxp+j]-1)])
                    {
                        loci[ii] = natbarvar_i[(int)(-ridxs[ridxp+j]-1)];
                        locj[ii] = natbarvar_j[(int)(-ridxs[ridxp+j]-1)];

                        // The symmetric matrix holds an off-diagonal entry twice, so its
                        // coefficient is halved; 2.0 becomes 1.0 at (i,j) and (j,i).
                        if (loci[ii] == locj[ii])
                            locval[ii] = rcof[rcofp+j];
                        else
                            locval[ii] = 0.5*rcof[rcofp+j];

                        ++ii;
                        ++j;
                    }

                    barsubj[rp] = vidx;
                    barsubk[rp] = natbarvar_dim[vidx];
                    // Term length is the number of entries in this run.
                    barvlen[rp] = j-k; 
                    ++rp;
                }

                barptr[i + 1] = rp;
            }

            // The appended matrices are consecutive from symbeg, one per term in order.
            int symbeg = task_appendsymmatlist(barsubk,barvlen,loci,locj,locval);

            task_putbararowlist(barsubi,barptr,barsubj,symbeg);
        }

    }

}
