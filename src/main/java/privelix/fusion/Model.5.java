package privelix.fusion;
import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

public class Model extends BaseModel {
    private double[] natconmap_cconst;
    private int[] natconmap_code;
    private int[] natconmap_codeptr;
    private long[] natconmap_codenidx;
    private int[] natconmap_coderowptre;
    private int[] natconmap_coderowptrb;
    private int natconmap_codeatomtop;
    private int natconmap_codenztop;
    private int natconmap_numparameterized;
    private StringIntMap var_map;
    private ModelVariable[] barvars;
    private long[] natbarvar_ptr;
    private int[] natvarmap_type;
    private int[] natconemap_dim;
    private LinkedBlocks natconemap;
    private ModelVariable[] vars;
    private int[] natvarmap_idx;
    private LinkedBlocks natvarmap;

    /* ****************************************************************************
     * 
     * Internal helper functions 
     * 
     **************************************************************************** */

    private Variable variable_(String name,int [] shape,ConeDomain dom) {
        int [] ddom_shape = shape!=null?shape:
          dom.shape;

      // An empty name makes the variable anonymous. It skips the duplicate check and is not
      // registered in var_map.
      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
      
        if (ddom_shape == null) 
          throw new DimensionError("Missing shape");

        if (dom.shape != null && !Set.match(ddom_shape,dom.shape))
          throw new DimensionError("Mismatching shape and domain");
        
        if (dom.getAxis() >= ddom_shape.length)
          throw new DimensionError("Invalid cone dimension");      
        
        // Without a domain shape, cones run along the last axis.
        int coneaxis    = dom.shape != null ? dom.getAxis() : ddom_shape.length-1;
        int conedim     = ddom_shape[coneaxis];
        int na = ddom_shape.length;
        
        // Row-major strides. For example, shape {2,3,4} gives sp = {12,4,1}.
        int [] sp = new int[na]; sp[na-1]=1; for(int ii=1;ii<na;++ii) sp[na-ii-1] = sp[na-ii]*ddom_shape[na-ii];
        int dim   = ddom_shape[0]; for(int ii=1;ii<ddom_shape.length;++ii) dim*=ddom_shape[ii];
        int na2   = 1; for(int ii=0;ii<coneaxis;++ii) na2*=ddom_shape[ii];
        int na3   = 1; for(int ii=coneaxis+1;ii<na;++ii) na3*=ddom_shape[ii];

        // One cone per index over all other axes. For example, shape {2,3,4} with coneaxis 1 gives
        // na2=2, conedim=3, na3=4 and 8 cones.
        int numcones = na2*na3;
        
        // Check domain types are feasible
        if ((dom.key == QConeKey.InQCone && conedim < 2) ||
             (dom.key == QConeKey.InRotatedQCone && conedim < 3) ||
             (dom.key == QConeKey.InPExpCone && conedim != 3) ||
             (dom.key == QConeKey.InPPowCone && conedim < 2) ||
             (dom.key == QConeKey.InDExpCone && conedim != 3) ||
             (dom.key == QConeKey.InDPowCone && conedim < 2) )
          throw new DimensionError("Invalid size for cone");

        int  varid  = natvarmap_alloc(dim);
        int  coneid = natconemap_alloc(numcones);
        int[] sub = new int[natvarmap.blocksize(varid)];

        // Conic type codes are offset by 6 so they stay apart from the linear codes 1, 2, 3 and 5
        // set below.
        natvarmap_type[varid] = coneid+6;



        natvarmap.get(varid, sub, 0);
        for(int i=0;i<dim;++i)
          natvarmap_idx[sub[i]] = varid;

        // Set the bounds to free
        task_var_putboundlist_fr(sub);

        // Mark variables as integer as requested
        if (dom.int_flag)
          task_var_putintlist(sub);

        // in case cones are defined over an axis directly (instead of stacking) we reorder the variables
        // Put the cones
        int []sub2 = sub;
        // sub is in row-major order. When the cone axis is not last, reorder it so each cone's
        // conedim members are contiguous, ordered by (i0,i2) and then i1.
        if (coneaxis<ddom_shape.length-1) {
          sub2 = new int[sub.length];
          int ofs = 0;
          for(int i0=0;i0<na2;++i0)
            for(int i2=0;i2<na3;++i2) 
              for(int i1=0;i1<conedim;++i1)
                sub2[ofs++] = sub[(i0*conedim + i1)*na3 + i2];
        }
         
        int []xx = new int[numcones];
        natconemap.get(coneid,xx,0);
        natconemap_dim[coneid] = conedim;          
        
          if (dom.key == QConeKey.InQCone) {
            task_put_quadcones(xx,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InRotatedQCone) {
            task_put_rquadcones(xx,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InPExpCone) {
            task_put_pexpcones(xx,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InPPowCone) {
            // Every cone gets the same alpha.
            double[] alpha = new double[numcones];
            for(int i=0;i<numcones;++i) alpha[i] = dom.alpha;
            task_put_ppowcones(xx,conedim,numcones,sub2,alpha);
          }
          else if (dom.key == QConeKey.InDExpCone) {
            task_put_dexpcones(xx,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InDPowCone) {
            double[] alpha = new double[numcones];
            for(int i=0;i<numcones;++i) alpha[i] = dom.alpha;
            task_put_dpowcones(xx,conedim,numcones,sub2,alpha);
          }

          // Each cone is named by its own index as a decimal string.
          for(int i=0;i<xx.length;++i)
            task_cone_name(xx[i],new privelix.fusion.Utils.StringBuffer().a(xx[i]).toString());          
        ConicVariable v;
         v = new ConicVariable(this,name,varid,ddom_shape,sub);  
        
        vars[varid] = v;
        if (name.length() > 0) var_map.setItem(name, varid);
        return v;
    }
    
    private Variable variable_(String name,int []shape,LinearDomain dom) {
      

      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
      
      int []ddom_shape = shape!=null?shape:dom.shape;
        
      if (dom.shape != null && !Set.match(dom.shape,ddom_shape))
        throw new DimensionError("Mismatching shape and domain");

      // No shape means a scalar, with dim 1 and no strides.
      if ( ddom_shape==null ) ddom_shape = new int[0];
      
      int na = ddom_shape.length;
      
      // Guarded because a scalar has no axis to give stride 1.
      int [] sp = new int[na]; if ( na > 0 ) {sp[na-1]=1; for(int ii=1;ii<na;++ii) sp[na-ii-1] = sp[na-ii]*ddom_shape[na-ii];}
      int dim = 1;for(int ii=0;ii<ddom_shape.length;++ii) dim*=ddom_shape[ii];

      long [] nnz = null;
      
      if (dom.empty)
        nnz = new long[0];
      else if (dom.sparsity != null)
      {
        if ( dom.sparsity[0].length != na )   
          throw new SparseFormatError("Sparsity pattern is not correct");  
        
        nnz = new long[dom.sparsity.length];
        
        boolean bound_err = false;
        // Every entry is range-checked before any index is computed.
        for(int ii = 0; ii < dom.sparsity.length; ++ii)
          for(int j=0;j<dom.sparsity[0].length;++j)
            bound_err = bound_err || dom.sparsity[ii][j] < 0 || dom.sparsity[ii][j] >= ddom_shape[j];
        
        if (!bound_err)
        {
          for(int i = 0;i<dom.sparsity.length; ++i)
          {
            // Linear index is the dot product of strides and the multi-index. For example, shape
            // {2,3} with entry (1,2) gives 3*1+1*2 = 5.
            long ax = 0l;
            for(int j = 0;j<dom.sparsity[0].length; ++j)
              ax += sp[j]*dom.sparsity[i][j];
            nnz[i] = ax;
          }
        }
        else
          throw new SparseFormatError("Sparsity pattern is out of bounds");

        // Sort nnz
        {
          int [][]ndsub = dom.sparsity;
          int m = 0;
          for(int i = 0; i<na; ++i)
            if (m < ddom_shape[i]) m = ddom_shape[i];
          
          int []buk    = new int[nnz.length];
          // Sized by the largest dimension so one count array serves every axis.
          int []bukptr = new int[m+1];
          int []tmp;
          
          int []buk_ptr = new int[nnz.length];
          
          for(int i=0;i<nnz.length;++i) buk_ptr[i]  = i;
          
          // LSD radix sort, one stable counting sort per axis from last to first. This leaves the
          // entries in lexicographic (row-major) order. Duplicate entries are kept.
          for(int ii = na-1; ii>=0; --ii)
          {
            int dimi = ddom_shape[ii];
            
            for(int i = 0; i<=dimi ; ++i) bukptr[i] = 0;
            // Counts are stored one slot ahead, so the prefix sum below gives each bucket's start
            // offset.
            for(int p = 0 ;p<nnz.length;++p) bukptr[1+ndsub[buk_ptr[p]][ii]] += 1;
            for(int i = 0 ; i<dimi; ++i) bukptr[i+1] += bukptr[i];
            for(int p = 0 ; p<nnz.length;++p)
            {
              int i = buk_ptr[p];
              buk[bukptr[ndsub[i][ii]]] = i;
              bukptr[ndsub[i][ii]] += 1;
            }
            
            // Swap buffers so buk_ptr holds this pass's order for the next axis.
            tmp        = buk_ptr;
            buk_ptr    = buk;
            buk        = tmp;            
          }

          // buk_ptr now holds the sorted order of the sparsity entries
          for(int i = 0; i<nnz.length;++i)
          {
            int pi = buk_ptr[i];
            long v = 0l;
            
            // Recompute the linear indices in sorted order, since nnz above was filled in input
            // order.
            for(int j=0 ; j<na ; ++j) v += sp[j]*ndsub[pi][j];
            nnz[i]  =  v;
          }
          
        }
      }

      
   
      // Sparse or empty domains allocate only the listed entries, and an empty domain allocates
      // none. Dense ones allocate every element.
      int block_size = nnz!=null ? nnz.length : dim;
      
      // Bounds
      double[] lo = new double[block_size];
      
      if (dom.bnd != null)
      {
        // One bound is broadcast to all entries; otherwise there must be exactly one per entry.
        // With no bound, lo stays all zeros.
        if (dom.bnd.length == 1)
        {
          for(int i = 0; i<block_size; ++i)
            lo[i] = dom.bnd[0];
        }
        else if ( dom.bnd.length == block_size)
        {
          Tools.arraycopy( dom.bnd,0,lo,0,block_size);
        }
        else
          throw new DimensionError("Invalid right hand side shape in domain");
      }

      int  varid  = natvarmap_alloc(block_size);
      final int[] sub = new int[natvarmap.blocksize(varid)];

      // Set element idx for each position in the var
      natvarmap.get(varid, sub, 0);
      for(int i=0;i<block_size;++i)
        natvarmap_idx[sub[i]] = varid;

      // Set the bounds
      if (dom.key == RelationKey.IsFree)
      {
        task_var_putboundlist_fr(sub);
        natvarmap_type[varid] = 1;
      }
      if (dom.key == RelationKey.LessThan) 
      {
        // lo holds the bound whatever its direction, so here it is the upper bound.
        task_var_putboundlist_up(sub, lo);
        natvarmap_type[varid] = 3;
      }
      else if (dom.key == RelationKey.GreaterThan) 
      {
        task_var_putboundlist_lo(sub, lo);
        natvarmap_type[varid] = 2;
      }
      else if (dom.key == RelationKey.EqualsTo) 
      {
        task_var_putboundlist_fx(sub, lo);
        natvarmap_type[varid] = 5;
      }

      LinearVariable v;
      v = new LinearVariable(this,name,varid,ddom_shape,nnz,sub);
      
      // Mark variables as integer as requested
      if (dom.cardinal_flag) task_var_putintlist(sub);

      vars[varid] = v;
      if (name.length() > 0) var_map.setItem(name, varid);

      return v;
    }
    
    private Variable variable_(String name,int []shape,LinPSDDomain dom) {
      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
        
      int []ddom_shape = shape!=null?shape:dom.shape;
      
      if (ddom_shape == null) 
        throw new DimensionError("Missing shape for variable");
      
      if ( dom.shape!=null && !Set.match(dom.shape,ddom_shape))
        throw new DimensionError("Mismatching shape and domain");

      int nd  = ddom_shape.length;
    
      int coneidx = dom.shape!=null ? dom.conedim : nd-1;
      
      if (coneidx<0 || coneidx >= nd) 
        throw new DimensionError("Invalid cone direction dimension");

      int n = ddom_shape[coneidx];
      // Solves n = m(m+1)/2, the length of a packed triangle. For example, n=6 gives sqrt(49)=7,
      // so m=3.
      int m = (int)((Tools.sqrt(1+8*n)-1)/2);
      
      
      // Rejects n that is not a triangular number, such as 5.
      if ( m*(m+1)/2 != n ) 
        throw new DimensionError("Invalid size for semidefinite variable");
  
      int len=1; len *= ddom_shape[coneidx];
      int pre = 1; for(int ii = 0; ii < coneidx; ++ii) pre *= ddom_shape[ii];
      int post = 1; for(int ii = coneidx+1 ; ii < nd ; ++ii) post *=ddom_shape[ii];
    
      int block_size = pre*post*n;
      int dim        = pre*post;
      int barvarid = natbarvarmap_alloc(dim,m);
      
      int[] xx = new int[dim];
      natbarvarmap_get(barvarid,xx);
      long[] ptr  = new long[dim*len];

      int pi = 0;
      // ptr follows row-major order over the shape, with the cone axis in the middle. Entry i is
      // offset i into matrix xx[ii*post+j].
      for(int ii=0;ii<pre;++ii)
        for(int i=0;i<n; ++i)
          for(int j=0;j<post; ++j )
            ptr[pi++] = 
                  natbarvar_ptr[xx[ii*post+j]]+i;
      
      LinearPSDVariable v = null;
      
      
      v = new LinearPSDVariable(this,name,barvarid,ddom_shape,coneidx,ptr);

      barvars[barvarid] = v;
      // Symmetric variables are keyed as -(barvarid+1), so id 0 maps to -1 and never clashes with
      // a linear varid.
      if (name.length() > 0) var_map.setItem(name, -(barvarid+1));

      return v;
    }

    private SymmetricVariable variable_(String name,int[] shape,PSDDomain dom) {
      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
        
      int[] ddom_shape = 
          (shape==null) ? dom.shape : shape;
      
      if (ddom_shape == null) 
        throw new DimensionError("Missing shape for variable");

      int coneidx1 = dom.conedim1;
      int coneidx2 = dom.conedim2;
      int nd  = ddom_shape.length;
      int n = ddom_shape[coneidx1];
      
      // Orders the two cone axes so pre, mid and post can be computed. n was read before the swap,
      // which is fine because both sizes must be equal.
      if (coneidx1>coneidx2) { int tmp=coneidx1; coneidx1=coneidx2; coneidx2=tmp;}
      
      if ((coneidx1==coneidx2) || (coneidx1 < 0) || (coneidx2 >= nd) )
        throw new DimensionError("Invalid cone order dimensions for semidefinite variables");
      
      if (ddom_shape[coneidx1]!=ddom_shape[coneidx2]) 
        throw new DimensionError("Mismatching shape in cone order dimensions");

      int pre  = 1; for(int ii=0;ii<coneidx1;++ii)    pre  *= ddom_shape[ii];
      int mid  = 1; for(int ii=coneidx1+1;ii<coneidx2;++ii) mid  *= ddom_shape[ii];
      int post = 1; for(int ii=coneidx2+1;ii<nd;++ii) post *= ddom_shape[ii];
  
      // Each of the pre*mid*post matrices contributes its n(n+1)/2 triangle. For example, 2
      // matrices with n=3 give 12.
      int block_size  = pre*mid*post*n*(n+1)/2;
      
      int barvarid = natbarvarmap_alloc(pre*mid*post,n);
      long[] ptr = new long[block_size];
      natbarvar_get(barvarid,ptr);
      PSDVariable v =
        new PSDVariable(this,name,barvarid,ddom_shape,dom.conedim1,dom.conedim2,ptr);
      
      barvars[barvarid] = v;
      if (name.length() > 0) var_map.setItem(name, -(barvarid+1));
     
      return v;
    }

    /**
     * Copies the per-nonzero code of the rows in sub into the model's code store. The first pass
     * only counts, so that natconmap_codealloc can reserve space once. The second pass fills. A
     * nonzero whose code is one atom of kind 10 or 2 is not stored.
     */
    private void replace_row_code(WorkStack ws,
                                  int[]sub,
                                  int ptrb,
                                  int nzi,
                                  int ptr,
                                  int atoms,
                                  int consts)
    {
      int    param_nz      = 0;
      int    codepos       = natconmap_codenztop;
      int    coate         = natconmap_codeatomtop;
      boolean nzi_sign = true;
      int    valid_nz      = 0;
      final int[]    x = ws.i32;
      final long[]   y = ws.i64;
      final double[] d = ws.f64;
      
      for(int jj = 0; jj < sub.length; ++jj)
      {
        for (int j = x[ptrb+jj]; j < x[ptrb+1+jj]; j++)
          if (x[ptr+j+1]-x[ptr+j] != 1 || ( x[atoms+x[ptr+j]] != 10 && x[atoms+x[ptr+j]]!=2 ) )
          {
            // param_nz counts stored nonzeros and valid_nz counts their atoms. The second pass
            // must skip exactly the same nonzeros, or the allocation will not match.
            ++param_nz;
            valid_nz += x[ptr+j+1]-x[ptr+j];
          }
      }

      natconmap_codealloc(param_nz,valid_nz);

      for(int jj = 0; jj < sub.length; ++jj)
      {
        int i = sub[jj];
        // Row i's stored nonzeros occupy positions coderowptrb[i] up to coderowptre[i]. A row with
        // nothing stored gets an empty range.
        natconmap_coderowptrb[i] = codepos;
        for (int j = x[ptrb+jj]; j < x[ptrb+1+jj]; j++)
          if (x[ptr+j+1]-x[ptr+j] != 1 || ( x[atoms+x[ptr+j]] != 10 && x[atoms+x[ptr+j]]!=2 ) )
          {
            for(int jj2 = x[ptr+j]; jj2 < x[ptr+j+1]; ++jj2)
            {
              natconmap_code[coate++] = x[atoms+jj2];
              // cconst runs parallel to code and is indexed by the same atom position.
              natconmap_cconst[coate-1] = d[consts+jj2];
            }
            // codeptr[k+1] marks where the atoms of stored nonzero k end.
            natconmap_codeptr[codepos+1] = coate;
            natconmap_codenidx[codepos] = y[nzi+j]; 
            nzi_sign = y[nzi+j] >= 0;
            ++codepos;
          }
        
        natconmap_coderowptre[i] = codepos;
      }
      natconmap_numparameterized += param_nz;

      // Raised only after the code arrays and natconmap_numparameterized are written.
      if (!nzi_sign)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    }   
}
