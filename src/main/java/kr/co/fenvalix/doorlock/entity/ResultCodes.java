/*
 * Translates raw lock replies into the app's numeric result codes through two static lookups: one
 * keyed on the status character of a control reply, the other on a numeric error value.
 */
package kr.co.fenvalix.doorlock.entity;

import kr.co.fenvalix.doorlock.Logger;

public class ResultCodes {
    public static int getResultCode(int status, int doorControl) {
        Logger.debug(Logger.Level.USER, "getCode - result = " + status + ", doorControl = " + doorControl);
        int code = 0;
        // Status 'S' splits on the door-control byte, giving 300 for 'O' and 302 for anything
        // else. Each other listed character has its own code, and any unlisted status, including
        // 0, gives 315.
        switch(status) {
            case 'S':
                if(doorControl == 'O') {
                    code = 300;
                } else {
                    code = 302;
                }
                break;

            case 's':
                code = 306;
                break;

            case 'R':
                code = 313;
                break;

            case 'T':
                code = 312;
                break;

            case 'F':
                code = 310;
                break;

            case 'E':
                code = 307;
                break;

            case 'B':
                code = 308;
                break;

            case 'K':
                code = 314;
                break;

            case 'M':
                code = 311;
                break;

            case 'O':
                code = 309;
                break;

            default:
                code = 315;
                break;
        }

        return code;
    }

    public static int getErrorCode(int error) {
        int result;
        // 5001 and 5002 share 351, and any value not listed falls back to 350.
        switch(error) {
            case 5001:
            case 5002:
                result = 351;
                break;
            case 6002:
                result = 352;
                break;
            case 6003:
                result = 353;
                break;
            default:
                result = 350;
                break;
        }

        return result;
    }
}
