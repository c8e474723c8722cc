package crypto.keyset;

/**
 * 原语包装器
 */
public interface PrimitiveWrapper<B, P> {

    /**
     * 获取输入类
     */
    Class<B> getInputClass();

    /**
     * 获取原语类
     */
    Class<P> getPrimitiveClass();

    /**
     * 包装原语
     */
    P wrap(com.google.crypto.tink.PrimitiveSet<B> primitive);
}
