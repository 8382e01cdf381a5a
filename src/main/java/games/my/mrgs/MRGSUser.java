package games.my.mrgs;

public interface MRGSUser {
    String getUserId();

    int getLoginTime();

    int getRegisterTime();
}
