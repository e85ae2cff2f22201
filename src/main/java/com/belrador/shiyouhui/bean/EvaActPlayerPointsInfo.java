/*
 * Holds a state and a list of EvaActPlayerPoint entries, each with a signId and its own Fraction
 * list of id and value pairs.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class EvaActPlayerPointsInfo implements Serializable{
    public String state;

    public List<EvaActPlayerPoint> fractions;

    public class EvaActPlayerPoint implements Serializable{
        public String evaluaterStag;
        public String displayName;
        public int id;
        public int signId;

        public List<Fraction> fraction;

        /**
         * Needs an enclosing EvaActPlayerPoint instance.
         */
        public class Fraction implements Serializable{
            public int id;
            public int value;

        }
    }
}
