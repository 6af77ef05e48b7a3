/*
 * Holds a lazily created list of animations and runs them on each ApplyAnims call, dropping every
 * animation that reports itself finished and every null slot. The list exists only while it has
 * entries: ApplyAnims sets it back to null once it empties, so AnimCount and GetAnim treat a null
 * list as empty.
 */
package com.ixvidex.engine2d;

import com.ixvidex.engine2d.anim.IBT2DAnim;

import java.util.ArrayList;

public class BT2DAnimCollection {
    protected ArrayList<IBT2DAnim> pAnims = null;

    public void AddAnim(IBT2DAnim pAnim){
        if( pAnims==null ){
            pAnims = new ArrayList<IBT2DAnim>();
        }
        pAnims.add( pAnim );
    }

    public int AnimCount(){
        return pAnims==null ? 0 : pAnims.size();
    }

    public IBT2DAnim GetAnim(int n){
        return pAnims==null ? null : pAnims.get(n);
    }

    public void RemoveAnim(IBT2DAnim pAnim){
        if( pAnims!=null && pAnims.indexOf( pAnim )>=0 ){
            pAnims.remove( pAnim );
        }
    }

    public void ClearAllAnims(){
        if( pAnims!=null ){
            for( int qq=0; qq<pAnims.size(); qq++ ){
                pAnims.set( qq, null );
            }
            pAnims = null;
        }
    }

    /**
     * Walks from the last index down so that removing slot qq never shifts an entry not yet
     * visited. With three entries, removing index 2 leaves indexes 0 and 1 in place for the next
     * steps.
     */
    public void ApplyAnims(){
        if( pAnims!=null ){
            //даем команду на выполнение анимаций
            for( int qq=pAnims.size()-1; qq>=0; qq-- ){
                IBT2DAnim pAnim = pAnims.get(qq);
                if( pAnim!=null ){
                    pAnim.Process();
                    // Process may empty the collection through ClearAllAnims, which leaves pAnims
                    // null. Stop here in that case.
                    if( pAnims==null ) return;
                    if( pAnim.isFinished() ){
                        //удаляем отработанную анимацию
                        pAnims.set( qq, null );
                        pAnims.remove( qq );
                    }
                }else {
                    pAnims.remove( qq );
                }
            }
            if( pAnims.size()<=0 ){
                pAnims=null;
            }
        }
    }

}
