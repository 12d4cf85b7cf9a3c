// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A check that an operation runs before its action. The operation runner hands it the records
 * ({@link #setDataEntities}), calls {@link #validate()} and collects {@link #getErrorInfos()}; a
 * record with a message is left out of the action.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new OperateErrorInfo(message, "Error", pkOf(dataEntity)));
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new OperateErrorInfo(message, "FatalError", pkOf(dataEntity)));
    }

    /** The messages given so far, in order. */
    public List<OperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    private static Object pkOf(ExtendedDataEntity dataEntity) {
        return dataEntity == null ? null : dataEntity.getBillPkId();
    }
}
